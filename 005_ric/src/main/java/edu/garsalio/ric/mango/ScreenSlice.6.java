package edu.garsalio.ric.mango;

import edu.garsalio.ric.roi.LOIManager;
import edu.garsalio.ric.roi.LOIShape;
import edu.garsalio.ric.roi.POI;
import edu.garsalio.ric.roi.POIManager;
import edu.garsalio.ric.roi.ROIShape;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.awt.geom.Ellipse2D;
import javax.swing.JComponent;

/**
 * This class represents a single "slice" of a 3D volume in Mango.
 */
public class ScreenSlice extends JComponent implements MouseListener, MouseMotionListener, MouseWheelListener
{
    /**
     * The parent viewer associated with this <code>ScreenSlice</code>.
     */
    private MangoSliceViewer parentViewer;

    /**
     * The toolbox associated with this <code>ScreenSlice</code>.
     */
    private MangoToolBox toolBox;

    /**
     * Reference to the top-level <code>Mango</code> object.
     */
    private MangoExecutive mango;

    private Rectangle[] bounds;
    private Rectangle adjustingRealShapeBounds;
    private Rectangle selectionShapeBounds;
    private Point current;
    private Point adjustingLOIShapeGrabPoint;
    private Point editingPoint;
    private Point tempPOIPoint;

    /**
     * The <code>Shape</code> of the region-of-interest.
     */
    private ROIShape[] roi;

    private TransformableShape adjustingRealShape;
    private TransformableShape adjustingLOITransformableShape;
    private TransformableShape selectionShape;

    /**
     * Manages <code>LOIShape</code>s.
     */
    private LOIManager managerLOI;

    /**
     * Reference to an <code>LOIShape</code> that is currently being edited.
     */
    private LOIShape editingLOI;

    /**
     * Reference to an <code>LOIShape</code> that is being adjusted by the user.
     */
    private LOIShape adjustingLOI;

    private LOIShape rulerShape;
    private LOIShape angleShape;

    /**
     * Manages <code>POI</code>s
     */
    private POIManager managerPOI;

    /**
     * Reference to an <code>POI</code> that is being adjusted by the user.
     */
    private POI adjustingPOI;

    private boolean roiExists;
    private boolean isROIDrawMode;
    private boolean isROIMode;
    private boolean isROIToolMode;
    private boolean roiCurrentExists;
    private boolean roiSelectionChanged;
    private boolean isZoomMode;
    private boolean isAdjusting;
    private boolean mouseDragged;
    private boolean shapeAdjusted;
    private boolean isShiftDown;
    private boolean isGrabMode;
    private boolean isMainImage;
    private boolean isAdjustingRealShape;
    private boolean isROIRealShapeMode;
    private boolean realShapeAdjusted;
    private boolean isUpdatingPolyLine;
    private boolean isROIPolyLineMode;
    private boolean isROIMagicWandMode;
    private boolean isShowingROI;
    private boolean isLOIMode;
    private boolean loiExists;
    private boolean loiSelectionChanged;
    private boolean isAdjustingLOI;
    private boolean shapeLOIAdjusted;
    private boolean isPOIMode;
    private boolean isAdjustingPOI;
    private boolean isEditingLOI;
    private boolean isConnectingLOI;
    private boolean brokeLOI;
    private boolean poiSelectionChanged;
    private boolean poiExists;
    private boolean isROIMagicWandModeDelete;
    private boolean isROIMagicWandModeCopy;
    private boolean isROIMagicWandModeDilate;
    private boolean isROIMagicWandModeErode;
    private boolean showLineLength;
    private boolean showLineAngle;
    private boolean isROIMagicWandModePreserve;
    private boolean isPressed;
    private boolean containsMouse;
    private boolean roiFill;
    private boolean selectionShapeAdjusted;
    private boolean isAdjustingSelectionShape;
    private boolean isPanning;
    private boolean rulerShapeChanged;
    private boolean angleShapeChanged;
    private boolean isWindowMode;
    private int currentX;
    private int currentY;
    private int currentCursorX;
    private int currentCursorY;

    /**
     * Index of the current slice.
     */
    private int currentSlice;

    private int grabLocation;
    private int currentToolSize;

    /**
     * The axis of this slice.
     */
    private int sliceDirection;

    private int originalMouseX;
    private int originalMouseY;
    private int currentROI;
    private int roiMode;
    private int currentCursorType;
    private int draggingCursorType;
    private int clickCount;
    private int adjustingPOIGrabDiffX;
    private int adjustingPOIGrabDiffY;
    private int previousMouseX;
    private int previousMouseY;

    /**
     * Cursor shape used for grabbing shapes in <code>ScreenSlice</code>s.
     */
    public static final Cursor CUSTOM_CURSOR_HAND_CLOSED = Toolkit.getDefaultToolkit().createCustomCursor(CURSOR_HAND_CLOSED, new Point(15, 15), "Custom Cursor Hand Closed");

    /**
     * Invoked when the mouse button has been pressed on a component.
     */
    public void mousePressed(MouseEvent me)
    {
        // Any exception ends the press where it happened. The flags already set stay as they are,
        // and only the message is printed.
        try
        {
            // A missing or busy viewer ignores the press before any state changes, so the flags
            // from the previous press remain.
            if (parentViewer == null || parentViewer.isInWorkingState()) return;
            checkToolBoxTextFields();
            Point point = me.getPoint();
            updateCurrentLocation(point);
            // The previous press location must be saved before originalMouseX/Y are overwritten
            // with this press.
            previousMouseX = originalMouseX;
            previousMouseY = originalMouseY;
            originalMouseY = currentCursorY;
            originalMouseX = currentCursorX;
            clickCount = me.getClickCount();
            isShiftDown = me.isShiftDown();
            boolean isMetaDown = me.isMetaDown();
            isZoomMode = me.isAltDown();
            // Window mode needs a single meta click. A meta double click is not window mode.
            isWindowMode = isMetaDown && clickCount == 1;
            roiExists = parentViewer.getROIManager().hasROI();
            loiExists = managerLOI.hasShapes(currentSlice);
            poiExists = managerPOI.hasPoints(currentSlice, sliceDirection);
            currentROI = parentViewer.getROIManager().getCurrentROI();
            roiCurrentExists = parentViewer.getROIManager().hasROI(currentROI);
            roiMode = parentViewer.getROIMode();
            isROIMode = parentViewer.isROIMode();
            isROIToolMode = parentViewer.isROIToolMode();
            isROIDrawMode = parentViewer.isROIDrawMode();
            isROIRealShapeMode = parentViewer.isROIRealShapeMode();
            isROIPolyLineMode = parentViewer.isROIPolyLineMode();
            isLOIMode = parentViewer.isLOIMode();
            isPOIMode = parentViewer.isPOIMode();
            isROIMagicWandMode = parentViewer.isROIMagicWandMode();
            isROIMagicWandModeDelete = parentViewer.isROIMagicWandModeDelete();
            isROIMagicWandModePreserve = parentViewer.isROIMagicWandModePreserve();
            isROIMagicWandModeCopy = parentViewer.isROIMagicWandModeCopy();
            isROIMagicWandModeDilate = parentViewer.isROIMagicWandModeDilate();
            isROIMagicWandModeErode = parentViewer.isROIMagicWandModeErode();
            isShowingROI = parentViewer.isShowingROI();
            // Every per-press flag is reset here, because the branches below read them (for
            // example !isGrabMode and grabLocation != 0). A stale value from the last press would
            // skip or trigger branches.
            isPressed = true;
            isAdjusting = false;
            isAdjustingRealShape = false;
            isAdjustingLOI = false;
            isAdjustingPOI = false;
            realShapeAdjusted = false;
            selectionShapeAdjusted = false;
            roiSelectionChanged = false;
            loiSelectionChanged = false;
            poiSelectionChanged = false;
            mouseDragged = false;
            shapeAdjusted = false;
            shapeLOIAdjusted = false;
            isGrabMode = false;
            brokeLOI = false;
            rulerShapeChanged = false;
            angleShapeChanged = false;
            grabLocation = 0;
            // Alt + shift on a zoomed view starts panning.
            if (parentViewer.isZooming() && isZoomMode && isShiftDown && !isWindowMode)
            {
                // The point is converted to image coordinates in place. The early return skips the
                // cursor, transform and repaint updates at the end.
                isPanning = true;
                convertScreenToImageLocation(point);
                parentViewer.setStartPanLocation(point.x, point.y, sliceDirection);
                // Panning puts the toolbox in selection mode 3, the same as a meta and alt press.
                toolBox.setSelectionMode(3);
                return;
            }
            // An active ROI mode forces ROIs to be visible. The edge display is turned on only if
            // neither edge nor mask is shown, and the flag is then re-read from the viewer.
            if (!isShowingROI && roiMode != 0)
            {
                if (!parentViewer.isShowingROIEdge() && !parentViewer.isShowingROIMask())
                    parentViewer.setShowROIEdge(true);
                if (parentViewer.isViewerHideROI())
                    parentViewer.setViewerHideROI(false);
                isShowingROI = parentViewer.isShowingROI();
            }
            if (isZoomMode)
            {
                // A double click resets the zoom, a single click zooms at the clicked location.
                if (clickCount == 2) parentViewer.setZoomFactor(1d, sliceDirection);
                else parentViewer.setZoomLocation(currentX, currentY, sliceDirection);
            }
            if (!isZoomMode)
            {
                if (isMainImage && isLOIMode && isShowingROI)
                {
                    // Pressing near an LOI handle in LOI mode smooths that shape. The undo copy is
                    // stored first so the smoothing can be undone. The handle is looked up again
                    // below for grabbing.
                    LOIShape aLOI = findProximalLOIHandle();
                    if (aLOI != null)
                    {
                        parentViewer.resetAllClipboardsUndo();

                        managerLOI.updateStateLOIChanged();
                        managerLOI.storeUndoCopy();
                        aLOI.smooth();
                    }
                }

                // Check to see if we need to grab any of the grabbable objects.
                if (isMainImage && !isROIMode && isShowingROI)
                {
                    LOIShape proximalLOIHandle = findProximalLOIHandle();

                    // Immutable LOIs are never grabbed. The POI check still runs after an LOI grab
                    // and may set its own adjusting state.
                    if (proximalLOIHandle != null && !proximalLOIHandle.isImmutable())
                    {
                        isAdjustingLOI = true;
                        adjustingLOI = proximalLOIHandle;
                        adjustingLOIShapeGrabPoint.setLocation(current);
                        adjustingLOITransformableShape = new TransformableShape(adjustingLOI);
                        isGrabMode = true;
                    }
                    POI proximalPOI = findProximalPOI();

                    if (proximalPOI != null)
                    {
                        parentViewer.resetAllClipboardsUndo();
                        // Special POIs get no undo copy.
                        if (!proximalPOI.isSpecial()) managerPOI.storeUndoCopy();
                        isAdjustingPOI = true;
                        adjustingPOI = proximalPOI;
                        int[] offset = findProximalPOIOffset();
                        if (offset != null)
                        {
                            adjustingPOIGrabDiffX = offset[0];
                            adjustingPOIGrabDiffY = offset[1];
                        }
                        isGrabMode = true;
                    }
                    // Special POIs are considered only when no regular POI is near, and immutable
                    // ones are skipped.
                    if (proximalPOI == null)
                    {
                        POI proximalSpecialPOI = findProximalSpecialPOI();

                        if (proximalSpecialPOI != null && !proximalSpecialPOI.isImmutable())
                        {
                            isAdjustingPOI = true;
                            adjustingPOI = proximalSpecialPOI;
                            int[] offset = findProximalPOIOffset();
                            if (offset != null)
                            {
                                adjustingPOIGrabDiffX = offset[0];
                                adjustingPOIGrabDiffY = offset[1];
                            }
                            isGrabMode = true;
                        }
                    }
                    // Do the handles first.
                    for (int ctr = 0; ctr < 8 && !isGrabMode; ctr++)
                    {
                        int colorIndex = (currentROI + ctr) % 8;
                        if (parentViewer.isSelected(this, currentSlice, sliceDirection, colorIndex))
                        {
                            grabLocation = findProximalHandle(colorIndex);
                            if (grabLocation != 0)
                            {
                                updateAdjustingShape(roi[colorIndex], grabLocation, colorIndex);
                                isGrabMode = true;
                            }
                        }
                    }
                    // Do the bounds next.
                    if (grabLocation == 0)
                        for (int ctr = 0; ctr < 8 && !isGrabMode; ctr++)
                        {
                            int colorIndex = (currentROI + ctr) % 8;
                            if (parentViewer.isSelected(this, currentSlice, sliceDirection, colorIndex) &&
                                    bounds[colorIndex].contains(currentCursorX, currentCursorY))
                            {
                                // Cursor type 20 records that the closed hand cursor is showing.
                                setCursor(CUSTOM_CURSOR_HAND_CLOSED);
                                currentCursorType = 20;
                                grabLocation = 16;
                                updateAdjustingShape(roi[colorIndex], grabLocation, colorIndex);
                                isGrabMode = true;
                            }
                        }
                }
                // Index the component containing the clicked point.
                if (isMainImage && isROIMagicWandMode && isShowingROI)
                {
                    if (roiCurrentExists) // If there's already an ROI, figure out what we want to do with it.
                    {
                        if (isROIMagicWandModeDelete)
                        {
                            if (parentViewer.isVOIMode())
                                parentViewer.doSelectedComponentRemove3D(current, true);
                            else parentViewer.doSelectedComponentRemove2D(current, true);
                        }
                        else if (isROIMagicWandModePreserve)
                        {
                            if (parentViewer.isVOIMode())
                                parentViewer.doSelectedComponentRemove3D(current, false);
                            else parentViewer.doSelectedComponentRemove2D(current, false);
                        }
                        else if (isROIMagicWandModeErode)
                        {
                            // Shift erodes, otherwise the component is dilated.
                            if (parentViewer.isVOIMode())
                            {
                                if (isShiftDown)
                                    parentViewer.doSelectedComponentErode3D(
                                            current, false, mango.getSmartToolsRangeMin(), mango.getSmartToolsRangeMax());
                                else
                                    parentViewer.doSelectedComponentDilate3D(
                                            current, false, mango.getSmartToolsRangeMin(), mango.getSmartToolsRangeMax());
                            }
                            else
                            {
                                if (isShiftDown)
                                    parentViewer.doSelectedComponentErode2D(
                                            current, false, mango.getSmartToolsRangeMin(), mango.getSmartToolsRangeMax());
                                else
                                    parentViewer.doSelectedComponentDilate2D(
                                            current, false, mango.getSmartToolsRangeMin(), mango.getSmartToolsRangeMax());
                            }
                        }
                        else if (isROIMagicWandModeCopy)
                        {
                            if (parentViewer.isVOIMode())
                                parentViewer.doSelectedComponentCopy3D(current);
                            else parentViewer.doSelectedComponentCopy2D(current);
                        }
                        else
                        {
                            if (parentViewer.isVOIMode())
                                parentViewer.doSelectedComponentValues3D(
                                        current, useSmartTools(), mango.getSmartToolsRangeMin(), mango.getSmartToolsRangeMax());
                            else
                                parentViewer.doSelectedComponentValues2D(
                                        current, useSmartTools(), mango.getSmartToolsRangeMin(), mango.getSmartToolsRangeMax());
                        }
                    }
                    else // Without an ROI only the plain selection mode applies.
                    {
                        if (!(isROIMagicWandModeDelete || isROIMagicWandModePreserve
                                || isROIMagicWandModeDilate || isROIMagicWandModeErode || isROIMagicWandModeCopy))
                        {
                            if (parentViewer.isVOIMode())
                                parentViewer.doSelectedComponentValues3D(
                                        current, useSmartTools(), mango.getSmartToolsRangeMin(), mango.getSmartToolsRangeMax());
                            else
                                parentViewer.doSelectedComponentValues2D(
                                        current, useSmartTools(), mango.getSmartToolsRangeMin(), mango.getSmartToolsRangeMax());
                        }
                    }
                }
                // The ruler is tried before the angle. When the ruler is hit, the angle is not
                // tried, and either hit suppresses the crosshair move below.
                if (isMainImage && !isGrabMode && showLineLength)
                {
                    editingPoint = rulerShape.editLineAt(current, false);
                    isEditingLOI = editingPoint != null;
                    editingLOI = rulerShape;
                    rulerShapeChanged = isEditingLOI;
                }
                if (isMainImage && !isGrabMode && !rulerShapeChanged && showLineAngle)
                {
                    editingPoint = angleShape.editLineAt(current, false);
                    isEditingLOI = editingPoint != null;
                    editingLOI = angleShape;
                    angleShapeChanged = isEditingLOI;
                }
                if (isMainImage && !isGrabMode && isROIPolyLineMode)
                {
                    // Check for connecting two lines, or breaking lines.
                    if (!isConnectingLOI && !isUpdatingPolyLine && (roiMode & 0x180) != 0)
                    {
                        LOIShape currentLOI = managerLOI.getShape(currentSlice);
                        while (currentLOI != null && !isEditingLOI)
                        {
                            if (!currentLOI.isImmutable() && currentLOI.getColor() == currentROI)
                            {
                                editingPoint = currentLOI.editLineAt(current);
                                isEditingLOI = editingPoint != null;
                                editingLOI = currentLOI;
                                if (isEditingLOI)
                                {
                                    parentViewer.resetAllClipboardsUndo();
                                    managerLOI.storeUndoCopy();
                                    managerLOI.updateStateLOIChanged();
                                }
                                // Breaking for closed shapes.
                                if (clickCount > 1 && isEditingLOI && editingLOI.isClosed())
                                {
                                    editingLOI.breakClosedShape(editingPoint);
                                    editingPoint = null;
                                    isEditingLOI = false;
                                    editingLOI = null;
                                    isConnectingLOI = false;
                                    brokeLOI = true;
                                }
                                // Connecting for open shapes.
                                else if (clickCount > 1 && isEditingLOI && !editingLOI.isClosed() &&
                                        (editingPoint.equals(editingLOI.getStartPoint()) || editingPoint.equals(editingLOI.getEndPoint())))
                                {
                                    isConnectingLOI = true;
                                    updatePolyLine(true, point);
                                }
                            }
                            currentLOI = currentLOI.getNext();
                        }
                    }
                    // The poly-line is extended unless a shape was just broken, or an existing
                    // point was hit that is not a connect start.
                    if (!brokeLOI && (!isEditingLOI || (isEditingLOI && isConnectingLOI)))
                        updatePolyLine(true, point);
                }
                if (isMainImage && !isGrabMode && isROIRealShapeMode) updateAdjustingRealShape();
                // If the ROI doesn't exist, only actually make it if we are on the main image (i.e., not the template).
                if (isMainImage && !isGrabMode && isROIDrawMode && !isLOIMode && !roiCurrentExists)
                    parentViewer.initializeCurrentROI();
                if (isMainImage && (isROIToolMode || isROIRealShapeMode || isROIPolyLineMode) && !isZoomMode && !isGrabMode
                        && isROIMode && roiCurrentExists && (isROIDrawMode || parentViewer.isShowingROI()) && containsMouse
                        && !isROIMagicWandMode)
                {
                    if (!isShowingROI)
                    {
                        parentViewer.setShowROIEdge(true);
                        isShowingROI = true;
                    }
                    // Mode 69 starts a 1x1 rectangle and mode 70 a 1x1 ellipse at the cursor, with
                    // bounds cached for later adjustment.
                    if (roiMode == 69)
                    {
                        adjustingRealShape = new TransformableShape(new Rectangle(currentCursorX, currentCursorY, 1, 1));
                        adjustingRealShapeBounds = adjustingRealShape.getBounds();
                        isAdjustingRealShape = true;
                    }
                    else if (roiMode == 70)
                    {
                        adjustingRealShape = new TransformableShape(new Ellipse2D.Double(currentCursorX, currentCursorY, 1, 1));
                        adjustingRealShapeBounds = adjustingRealShape.getBounds();
                        isAdjustingRealShape = true;
                    }
                    else
                    {
                        updateStructureElement();
                        draggingCursorType = 0;
                        // Bit 2 selects a circular brush instead of a square one.
                        if ((roiMode & 8) != 0)
                        {
                            if ((roiMode & 2) != 0)
                                roiFill = roi[currentROI].doClickCircle(current, currentToolSize);
                            else
                                roiFill = roi[currentROI].doClick(current, currentToolSize);
                        }
                        else if ((roiMode & 0x10) != 0)
                        {
                            if ((roiMode & 2) != 0)
                                roi[currentROI].doClickCircle(current, currentToolSize, false);
                            else
                                roi[currentROI].doClick(current, currentToolSize, false);
                            roiFill = false;
                        }
                        else if ((roiMode & 0x20) != 0)
                        {
                            if ((roiMode & 2) != 0)
                                roi[currentROI].doClickCircle(current, currentToolSize, true);
                            else
                                roi[currentROI].doClick(current, currentToolSize, true);
                            roiFill = true;
                        }
                    }
                }
                // Check for any selected LOIShapes.
                if (isMainImage && !isZoomMode && !isROIMode && loiExists && isShowingROI)
                {
                    if (clickCount == 2)
                    {
                        // First pass: if any LOI of the current color has an end point within 5
                        // pixels, the second pass toggles only LOIs of that color, so overlapping
                        // colors don't all flip.
                        boolean containsOfCurrentColor = false;
                        LOIShape currentLOI = managerLOI.getShape(currentSlice);
                        while (currentLOI != null)
                        {
                            int currentColor = currentLOI.getColor();
                            Point startPoint = currentLOI.getStartPoint();
                            Point endPoint = currentLOI.getEndPoint();
                            // A null end point is allowed here. The start point is always
                            // compared.
                            if (((endPoint != null && endPoint.distance(current) < 5.0) ||
                                    startPoint.distance(current) < 5.0) &&
                                    currentColor == currentROI)
                            {
                                containsOfCurrentColor = true;
                                break;
                            }
                            currentLOI = currentLOI.getNext();
                        }
                        currentLOI = managerLOI.getShape(currentSlice);
                        while (currentLOI != null)
                        {
                            int currentColor = currentLOI.getColor();
                            // Closed shapes that are not POIs toggle by containment, whatever
                            // their color. Other shapes toggle only near their start or end point.
                            if (currentLOI.isClosed() && !currentLOI.isPOI())
                            {
                                if (currentLOI.contains(current))
                                {
                                    currentLOI.toggleSelectedState();
                                    loiSelectionChanged = true;
                                }
                            }
                            else
                            {
                                Point startPoint = currentLOI.getStartPoint();
                                Point endPoint = currentLOI.getEndPoint();
                                if (startPoint.distance(current) < 5.0 &&
                                        (!containsOfCurrentColor || currentColor == currentROI))
                                {
                                    currentLOI.toggleSelectedState();
                                    loiSelectionChanged = true;
                                }
                                else if (!currentLOI.isPOI() && endPoint.distance(current) < 5.0 &&
                                        (!containsOfCurrentColor || currentColor == currentROI))
                                {
                                    currentLOI.toggleSelectedState();
                                    loiSelectionChanged = true;
                                }
                            }
                            currentLOI = currentLOI.getNext();
                        }
                    }
                    if (loiSelectionChanged) managerLOI.notifySelectionChanged();
                }

                // click for POIs check.
                if (isMainImage && !isZoomMode && !isROIMode && poiExists && isShowingROI && clickCount == 2)
                {
                    // The same two-pass rule as for LOIs: if a POI of the current color is within
                    // 5 pixels, only POIs of that color toggle.
                    boolean containsOfCurrentColor = false;
                    POI currentPOI = managerPOI.getPOIs(currentSlice, sliceDirection);
                    while (currentPOI != null)
                    {
                        int currentColor = currentPOI.getColor();

                        // The POI is projected onto this slice's plane: direction 0 uses (x, y), 1
                        // uses (x, z), any other uses (y, z). tempPOIPoint is overwritten on every
                        // step.
                        if (sliceDirection == 0) tempPOIPoint.setLocation(currentPOI.getX(), currentPOI.getY());
                        else if (sliceDirection == 1)
                            tempPOIPoint.setLocation(currentPOI.getX(), currentPOI.getZ());
                        else tempPOIPoint.setLocation(currentPOI.getY(), currentPOI.getZ());

                        if (tempPOIPoint.distance(current) < 5.0 &&
                                currentColor == currentROI)
                        {
                            containsOfCurrentColor = true;
                            break;
                        }
                        currentPOI = currentPOI.getNext(sliceDirection);
                    }
                    currentPOI = managerPOI.getPOIs(currentSlice, sliceDirection);
                    while (currentPOI != null)
                    {
                        int currentColor = currentPOI.getColor();
                        if (sliceDirection == 0) tempPOIPoint.setLocation(currentPOI.getX(), currentPOI.getY());
                        else if (sliceDirection == 1)
                            tempPOIPoint.setLocation(currentPOI.getX(), currentPOI.getZ());
                        else tempPOIPoint.setLocation(currentPOI.getY(), currentPOI.getZ());

                        if (tempPOIPoint.distance(current) < 5.0 &&
                                (!containsOfCurrentColor || currentColor == currentROI))
                        {
                            currentPOI.toggleSelectedState();
                            poiSelectionChanged = true;
                            parentViewer.pointSelectionChanged();
                        }
                        currentPOI = currentPOI.getNext(sliceDirection);
                    }
                }
                if (!loiSelectionChanged && !poiSelectionChanged && isMainImage
                        && !isZoomMode && !isROIMode && roiExists && isShowingROI)
                {
                    // If an ROI was actually double-clicked, toggle its selected state.
                    if (clickCount == 2)
                        for (int ctr = 0; ctr < 8; ctr++)
                        {
                            int colorIndex = (currentROI + ctr) % 8;
                            if (parentViewer.getROIManager().hasROI(colorIndex) && roi[colorIndex].contains(current))
                            {
                                if (parentViewer.isVOIMode())
                                {
                                    parentViewer.getROIManager().toggleSelectedState(colorIndex);
                                    roiSelectionChanged = true;
                                }
                                else
                                {
                                    parentViewer.getROIManager().toggleSelectedState(colorIndex, currentSlice, sliceDirection);
                                    roiSelectionChanged = true;
                                }
                                if (ctr == 0) break;
                            }
                        }
                    // Bounds and handles are refreshed on any press that reaches this branch, not
                    // only on double clicks.
                    updateSelectedBoundsAndHandles();
                }
                // A double click that changed no selection deselects everything.
                if (clickCount == 2 && !loiSelectionChanged && !poiSelectionChanged && !roiSelectionChanged && isMainImage
                        && !isZoomMode && !isROIMode)
                {
                    parentViewer.doDeselectAll();
                    roiSelectionChanged = true;
                    updateSelectedBoundsAndHandles();
                }
                // A POI is created only when the click grabbed nothing.
                if (isMainImage && isPOIMode && !isGrabMode) makePOI(current);

                // The crosshair or selection rectangle only responds at zoom factor 1. On the main
                // image, nothing else may have consumed the click (a grab, a selection change, a
                // handle, ROI mode). Other images always respond except when zooming or when the
                // ruler or angle was hit.
                if (!isZoomMode && !rulerShapeChanged && !angleShapeChanged &&
                        parentViewer.getZoomFactor() == 1d && (!isMainImage || !(isGrabMode || roiSelectionChanged
                        || loiSelectionChanged || poiSelectionChanged || grabLocation != 0 || isROIMode)))
                {
                    // Shift starts a selection rectangle, otherwise the crosshair moves.
                    if (isMainImage && isShiftDown)
                    {
                        updateAdjustingSelectionShape();
                        selectionShape = new TransformableShape(new Rectangle(currentCursorX, currentCursorY, 1, 1));
                        selectionShapeBounds = selectionShape.getBounds();
                        isAdjustingSelectionShape = true;
                    }
                    else if (setCrosshairPosition(current.x, current.y))
                        parentViewer.updateCrosshairSelection(this);
                }
            }
            // These updates run after every non-panning press, including zoom clicks.
            updateCursor();
            updateTransforms();
            parentViewer.updateFrameMenu();
            parentViewer.paintAllSlices();
            // A meta press switches the toolbox to selection mode 3 when alt is also down,
            // otherwise to mode 1.
            if (isMetaDown)
            {
                if (isZoomMode)
                    toolBox.setSelectionMode(3);
                else
                    toolBox.setSelectionMode(1);
            }
        }
        catch (Exception mPresssex)
        {
            System.err.println("mousePressed(): " + mPresssex.getMessage());
        }
    }
}
