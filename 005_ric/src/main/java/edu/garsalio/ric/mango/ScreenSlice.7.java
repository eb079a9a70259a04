package edu.garsalio.ric.mango;
import edu.garsalio.ric.roi.POI;
import edu.garsalio.ric.roi.ROIShape;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RectangularShape;
import javax.swing.JComponent;

public class ScreenSlice extends JComponent implements MouseListener, MouseMotionListener, MouseWheelListener {

  private MangoSliceViewer parentViewer;
  private MangoToolBox toolBox;
  private MangoExecutive mango;

  // this is the transformation that is currently being made and should reflect screen coordinates directly
  private AffineTransform finalTransform;

  // this transform is used to transform the points of the shape being adjusted
  private AffineTransform shapeTransform;
  private Rectangle adjustingShapeBounds;

  // used in the transformation functions to prevent having to create a new one each time
  private Point2D.Double tempTransformedPoint;

  private Point current;
  private Point[] northHandle;
  private Point[] northEastHandle;
  private Point[] eastHandle;
  private Point[] southEastHandle;
  private Point[] southHandle;
  private Point[] southWestHandle;
  private Point[] westHandle;
  private Point[] northWestHandle;

  private Point adjustingShapeGrabPoint;
  private Point adjustingLOIShapeGrabPoint;
  private Point editingPoint;
  private RectangularShape structureElement;
  private GeneralPath allSelectedBoundsPath;
  private ROIShape adjustingShape;
  private ROIShape roi[];
  private TransformableShape adjustingLOITransformableShape;
  private POI adjustingPOI;

  private boolean isROIMode;
  private boolean isROIToolMode;
  private boolean roiCurrentExists;
  private boolean isDragging;
  private boolean isZoomMode;
  private boolean isAdjusting;
  private boolean mouseDragged;
  private boolean isShiftDown;
  private boolean isGrabMode;
  private boolean isMainImage;
  private boolean isAdjustingRealShape;
  private boolean isROIRealShapeMode;
  private boolean isUpdatingPolyLine;
  private boolean isROIPolyLineMode;
  private boolean isROIMagicWandMode;

  private boolean isAdjustingLOI;
  private boolean shapeLOIAdjusted;

  private boolean isAdjustingPOI;
  private boolean shapePOIAdjusted;

  private boolean isEditingLOI;
  private boolean isConnectingLOI;

  private boolean isPressed;

  private boolean containsMouse;
  private boolean roiFill;

  private boolean isAdjustingSelectionShape;
  private boolean isPanning;

  private boolean rulerShapeChanged;
  private boolean angleShapeChanged;

  private boolean isWindowMode;

  private boolean mouseWheelStarted;
  private int currentCursorX;
  private int currentCursorY;

  private int currentSlice;

  private int grabLocation;
  private int currentToolSize;

  private int sliceDirection;

  private int originalMouseY;
  private int currentROI;
  private int roiMode;

  /**
   * Codes: 0 empty, 1 default, 2 crosshair cursor, 12 open hand, 20 closed hand, 1024 magic wand,
   * and resize codes with bit 32 set. Caching the code avoids calling setCursor again with the
   * same cursor.
   */
  private int currentCursorType;
  private int draggingCursorType;

  private int clickCount;

  private int adjustingPOIGrabDiffX;
  private int adjustingPOIGrabDiffY;

  private int previousMouseX;
  private int previousMouseY;

  private int mouseWheelPrimed;

  public static final Cursor CUSTOM_CURSOR = Toolkit.getDefaultToolkit().createCustomCursor(CURSOR_ORANGE, new Point(15, 15), "Custom Cursor");
  public static final Cursor CUSTOM_CURSOR_EMPTY = Toolkit.getDefaultToolkit().createCustomCursor(CURSOR_EMPTY, new Point(15, 15), "Custom Cursor Empty");
  public static final Cursor CUSTOM_CURSOR_HAND_OPEN = Toolkit.getDefaultToolkit().createCustomCursor(CURSOR_HAND_OPEN, new Point(15, 15), "Custom Cursor Hand Open");
  public static final Cursor CUSTOM_CURSOR_HAND_CLOSED = Toolkit.getDefaultToolkit().createCustomCursor(CURSOR_HAND_CLOSED, new Point(15, 15), "Custom Cursor Hand Closed");
  public static final Cursor CUSTOM_CURSOR_RESIZE_VERTICAL = Toolkit.getDefaultToolkit().createCustomCursor(CURSOR_RESIZE_VERTICAL, new Point(15, 15), "Custom Cursor Resize Vertical");
  public static final Cursor CUSTOM_CURSOR_RESIZE_HORIZONTAL = Toolkit.getDefaultToolkit().createCustomCursor(CURSOR_RESIZE_HORIZONTAL, new Point(15, 15), "Custom Cursor Resize Horizontal");
  public static final Cursor CUSTOM_CURSOR_RESIZE_NESW = Toolkit.getDefaultToolkit().createCustomCursor(CURSOR_RESIZE_NESW, new Point(15, 15), "Custom Cursor Resize NESW");
  public static final Cursor CUSTOM_CURSOR_RESIZE_NWSE = Toolkit.getDefaultToolkit().createCustomCursor(CURSOR_RESIZE_NWSE, new Point(15, 15), "Custom Cursor Resize NWSE");
  public static final Cursor CUSTOM_CURSOR_MAGIC_WAND = Toolkit.getDefaultToolkit().createCustomCursor(CURSOR_MAGIC_WAND, new Point(11, 11), "Custom Cursor Magic Wand");

  public int findProximalHandle() {
    // Checks up to 8 ROIs, so the handle arrays need at least 8 entries. The first selected ROI
    // with a nearby handle wins, and 0 means no handle is near.
    int proximalHandle = 0;
    for (int ctr = 0; ctr < 8 && proximalHandle == 0; ctr++) {
      if (parentViewer.getROIManager().isSelected(ctr)) {
        proximalHandle = findProximalHandle(ctr);
      }
    }
    return proximalHandle;
  }

  public int findProximalHandle(int ctr) {
    int nt = (int) northHandle[ctr].distance(currentCursorX, currentCursorY);
    int ne = (int) northEastHandle[ctr].distance(currentCursorX, currentCursorY);
    int et = (int) eastHandle[ctr].distance(currentCursorX, currentCursorY);
    int se = (int) southEastHandle[ctr].distance(currentCursorX, currentCursorY);
    int st = (int) southHandle[ctr].distance(currentCursorX, currentCursorY);
    int sw = (int) southWestHandle[ctr].distance(currentCursorX, currentCursorY);
    int wt = (int) westHandle[ctr].distance(currentCursorX, currentCursorY);
    int nw = (int) northWestHandle[ctr].distance(currentCursorX, currentCursorY);

    // Handle codes are bit flags: 1 north, 2 east, 4 south, 8 west, and corners are their sums (3
    // NE, 6 SE, 12 SW, 9 NW). mouseDragged reads grabLocation with these same bits. A handle
    // counts only when its truncated distance is under 3 pixels and no other handle is closer.
    // Ties go to the first test in this order.
    if (nt < 3 && nt <= ne && nt <= et && nt <= se && nt <= st && nt <= sw && nt <= wt && nt <= nw) {
      return 1;
    }
    if (nw < 3 && nw <= ne && nw <= et && nw <= se && nw <= st && nw <= sw && nw <= wt && nw <= nt) {
      return 9;
    }
    if (ne < 3 && ne <= nw && ne <= et && ne <= se && ne <= st && ne <= sw && ne <= wt && ne <= nt) {
      return 3;
    }
    if (et < 3 && et <= nw && et <= ne && et <= se && et <= st && et <= sw && et <= wt && et <= nt) {
      return 2;
    }
    if (se < 3 && se <= nw && se <= ne && se <= et && se <= st && se <= sw && se <= wt && se <= nt) {
      return 6;
    }
    if (st < 3 && st <= nw && st <= ne && st <= et && st <= se && st <= sw && st <= wt && st <= nt) {
      return 4;
    }
    if (sw < 3 && sw <= nw && sw <= ne && sw <= et && sw <= se && sw <= st && sw <= wt && sw <= nt) {
      return 12;
    }
    if (wt < 3 && wt <= nw && wt <= ne && wt <= et && wt <= se && wt <= st && wt <= sw && wt <= nt) {
      return 8;
    }
    return 0;
  }

  public void updateCursor() {
    if (parentViewer == null) {
      return;
    }
    //Change the cursor if it is a subscreenslice.
    if (!isMainImage) {
      if (currentCursorType != 2) {
        setCursor(CUSTOM_CURSOR);
        currentCursorType = 2;
      }
    } else {
      int proximalHandle = findProximalHandle();
      boolean nearHandle = proximalHandle != 0;
      boolean selectedBoundsContain
              = (allSelectedBoundsPath.contains(currentCursorX, currentCursorY) || findProximalLOIHandle() != null
              || findProximalPOI() != null || findProximalSpecialPOI() != null);
      if (containsMouse && mango.isCurrentActiveViewer(parentViewer)) {
        if (parentViewer.isROIMagicWandMode()) {
          if (currentCursorType != 1024) {
            setCursor(CUSTOM_CURSOR_MAGIC_WAND);
            currentCursorType = 1024;
          }
        } else if (parentViewer.isROIToolMode()) {
          if (currentCursorType != 0) {
            setCursor(CUSTOM_CURSOR_EMPTY);
            currentCursorType = 0;
          }
        } else if (isUpdatingPolyLine && (parentViewer.isROIPolyLineMode() || parentViewer.isLOIMode())) {
          if (currentCursorType != 0) {
            setCursor(CUSTOM_CURSOR_EMPTY);
            currentCursorType = 0;
          }
        } else if (isAdjustingRealShape && parentViewer.isROIRealShapeMode()) {
          if (currentCursorType != 0) {
            setCursor(CUSTOM_CURSOR_EMPTY);
            currentCursorType = 0;
          }
        } else if (isDragging) {
          // draggingCursorType is copied from currentCursorType on every drag event, so the cursor
          // stays as it was when the drag began. Codes with no case here (0, 1, 12, 1024) leave
          // the cursor as it is.
          if (draggingCursorType == 96) {
            setCursor(CUSTOM_CURSOR_RESIZE_VERTICAL);
          } else if (draggingCursorType == 160) {
            setCursor(CUSTOM_CURSOR_RESIZE_HORIZONTAL);
          } else if (draggingCursorType == 288) {
            setCursor(CUSTOM_CURSOR_RESIZE_NESW);
          } else if (draggingCursorType == 544) {
            setCursor(CUSTOM_CURSOR_RESIZE_NWSE);
          } else if (draggingCursorType == 2) {
            setCursor(CUSTOM_CURSOR);
          } else if (draggingCursorType == 20) {
            setCursor(CUSTOM_CURSOR_HAND_CLOSED);
          }
          currentCursorType = draggingCursorType;
        } else if (!parentViewer.isROIMode() && nearHandle) {
          // All four resize codes (96, 160, 288, 544) have bit 32 set. So the cursor is only
          // replaced when it is not already a resize cursor.
          if ((currentCursorType & 32) == 0) {
            if (proximalHandle == 1) {
              setCursor(CUSTOM_CURSOR_RESIZE_VERTICAL);
              currentCursorType = 96;
            } else if (proximalHandle == 3) {
              setCursor(CUSTOM_CURSOR_RESIZE_NESW);
              currentCursorType = 288;
            } else if (proximalHandle == 2) {
              setCursor(CUSTOM_CURSOR_RESIZE_HORIZONTAL);
              currentCursorType = 160;
            } else if (proximalHandle == 6) {
              setCursor(CUSTOM_CURSOR_RESIZE_NWSE);
              currentCursorType = 544;
            } else if (proximalHandle == 4) {
              setCursor(CUSTOM_CURSOR_RESIZE_VERTICAL);
              currentCursorType = 96;
            } else if (proximalHandle == 12) {
              setCursor(CUSTOM_CURSOR_RESIZE_NESW);
              currentCursorType = 288;
            } else if (proximalHandle == 8) {
              setCursor(CUSTOM_CURSOR_RESIZE_HORIZONTAL);
              currentCursorType = 160;
            } else if (proximalHandle == 9) {
              setCursor(CUSTOM_CURSOR_RESIZE_NWSE);
              currentCursorType = 544;
            }
          }
        } else if (!parentViewer.isROIMode() && selectedBoundsContain) {
          if (isGrabMode) {
            if (currentCursorType != 20) {
              setCursor(CUSTOM_CURSOR_HAND_CLOSED);
              currentCursorType = 20;
            }
          } else if (currentCursorType != 12) {
            setCursor(CUSTOM_CURSOR_HAND_OPEN);
            currentCursorType = 12;
          }
        } else if (currentCursorType != 2) {
          setCursor(CUSTOM_CURSOR);
          currentCursorType = 2;
        }
      } else if (currentCursorType != 1) {
        setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        currentCursorType = 1;
      }
    }
  }

  /**
   * Keeps both coordinate spaces. currentCursorX/Y are screen pixels, and current is image pixels,
   * truncated toward zero. If the transform cannot be inverted, current keeps its previous value.
   */
  private void updateCurrentLocation(Point point) {
    currentCursorX = point.x;
    currentCursorY = point.y;
    try {
      finalTransform.inverseTransform(point, tempTransformedPoint);
      current.setLocation((int) tempTransformedPoint.getX(), (int) tempTransformedPoint.getY());
    } catch (Exception ex) {
      // catch singular transform
    }
  }

  /**
   * Converts in place. On failure the point is left in screen coordinates.
   */
  private void convertScreenToImageLocation(Point point) {
    try {
      finalTransform.inverseTransform(point, tempTransformedPoint);
      point.x = (int) tempTransformedPoint.getX();
      point.y = (int) tempTransformedPoint.getY();
    } catch (Exception ex) {
      // catch singular transform
    }
  }

  public void mouseMoved(MouseEvent me) {
    try {
      if (parentViewer == null) {
        return;
      }
      // The first move after wheel scrolling ends wheel navigation. The selection mode is reset
      // unless a special navigation function is primed.
      if (mouseWheelStarted) {
        if (!parentViewer.isSpecialNavFunctionPrimed()) {
          toolBox.setSelectionMode(0);
        }
        mouseWheelStarted = false;
      }

      updateCurrentLocation(me.getPoint());

      if (parentViewer.isROIToolMode()) {
        updateStructureElement();
      }
      if (mango.isCurrentActiveViewer(parentViewer)) {
        checkToolBoxMouseLabels();
      }
      updateCursor();
      // Because && binds tighter than ||, zoom mode repaints even in the working state. The
      // working-state check only applies to the polyline and tool case.
      if (isZoomMode || (isMainImage && (isUpdatingPolyLine || parentViewer.isROIToolMode())) && !parentViewer.isInWorkingState()) {
        repaintInternal();
      }
      // Any plain mouse move clears zoom mode and the wheel priming.
      isZoomMode = false;
      mouseWheelPrimed = 0;
    } catch (Exception ex) {
      // Exceptions are logged and swallowed, so a failing handler does not propagate into event
      // dispatch.
      System.err.println("mouseMoved(): " + ex.getMessage());
    }
  }

  private void makeStructureElement() {
    if (parentViewer.isROIEllipseMode()) {
      structureElement = new Ellipse2D.Double();
    } else {
      structureElement = new Rectangle2D.Double();
    }
  }

  public void updateStructureElement() {
    if (parentViewer == null) {
      return;
    }
    currentToolSize = parentViewer.getROIToolSize();
    // The tool is at least one image pixel wide on screen, and abs() covers flipped axes. For
    // example, tool size 3 at scale 2.0 gives 12 screen pixels, and tool size 0 gives 2. The frame
    // is centered on the cursor.
    double screenToolSizeX = Math.max(currentToolSize * 2 * Math.abs(finalTransform.getScaleX()), Math.abs(finalTransform.getScaleX()));
    double screenToolSizeY = Math.max(currentToolSize * 2 * Math.abs(finalTransform.getScaleY()), Math.abs(finalTransform.getScaleY()));
    // The element is rebuilt when the ellipse or rectangle mode no longer matches its class.
    if (structureElement == null) {
      makeStructureElement();
    } else if (structureElement instanceof Ellipse2D.Double && !parentViewer.isROIEllipseMode()) {
      makeStructureElement();
    } else if (structureElement instanceof Rectangle2D.Double && parentViewer.isROIEllipseMode()) {
      makeStructureElement();
    }
    structureElement.setFrame(currentCursorX - screenToolSizeX / 2, currentCursorY - screenToolSizeY / 2, screenToolSizeX, screenToolSizeY);
  }

  public void doROIFill() {
    updateBoundsAndHandles(currentROI);
    // Bit 2 selects the circular brush. With bit 8, the ROI returns whether the stroke fills. Bit
    // 16 forces erase and bit 32 forces fill. If none of these bits is set, nothing is done and
    // roiFill keeps its old value, which later drags then reuse.
    if ((roiMode & 8) != 0) {
      if ((roiMode & 2) != 0) {
        roiFill = roi[currentROI].doClickCircle(current, currentToolSize);
      } else {
        roiFill = roi[currentROI].doClick(current, currentToolSize);
      }
    } else if ((roiMode & 16) != 0) {
      if ((roiMode & 2) != 0) {
        roi[currentROI].doClickCircle(current, currentToolSize, false);
      } else {
        roi[currentROI].doClick(current, currentToolSize, false);
      }
      roiFill = false;
    } else if ((roiMode & 32) != 0) {
      if ((roiMode & 2) != 0) {
        roi[currentROI].doClickCircle(current, currentToolSize, true);
      } else {
        roi[currentROI].doClick(current, currentToolSize, true);
      }
      roiFill = true;
    }
  }

  public boolean isUpdatingPolyline() {
    return isUpdatingPolyLine;
  }

  public boolean isDragging() {
    return isDragging;
  }

  public boolean isPressed() {
    return isPressed;
  }

  public void mouseDragged(MouseEvent me) {
    try {

      if (parentViewer == null || parentViewer.isInWorkingState()) {
        return;
      }
      mouseDragged = true;
      isDragging = true;
      draggingCursorType = currentCursorType;
      Point point = me.getPoint();
      // Panning uses image coordinates and returns early, so no other drag handling runs while
      // panning.
      if (isPanning) {
        convertScreenToImageLocation(point);
        parentViewer.setCurrentPanLocation(point.x, point.y, sliceDirection);
        return;
      }
      updateCurrentLocation(point);
      checkToolBoxMouseLabels();

      if (isZoomMode && !isWindowMode && containsMouse) {
        // Each pixel of vertical travel from the press point changes the zoom by 0.05, measured
        // against the zoom at press time. For example, dragging 20 pixels up lowers it by 1.0. The
        // transforms and ROI shape are rebuilt before repainting because the screen mapping
        // changed.
        double zoomFactorCurrent = ((originalMouseY - currentCursorY) * .05);
        parentViewer.setZoomFactor((parentViewer.getZoomFactorPrevious()) - zoomFactorCurrent, sliceDirection);
        updateTransforms();
        updateROIShape();
        repaintInternal();
      }
      if (isWindowMode && !isZoomMode) {
        // Passes only the change since the last event, then stores this position as the new
        // reference.
        parentViewer.windowLevelChanged(previousMouseX - currentCursorX, previousMouseY - currentCursorY);
        previousMouseX = currentCursorX;
        previousMouseY = currentCursorY;
      }
      if (!isZoomMode && !isWindowMode && isMainImage && (isGrabMode && isAdjustingPOI && clickCount == 1)) {
        // The grab offset keeps the point from jumping so that its center sits under the cursor.
        adjustingPOI.updatePOI(new Point(current.x + adjustingPOIGrabDiffX, current.y + adjustingPOIGrabDiffY), currentSlice, sliceDirection);
        shapePOIAdjusted = true;
        if (adjustingPOI.isSpecial()) {
          parentViewer.pointChanged(adjustingPOI);
        }
        repaintInternal();
      }
      if (!isZoomMode && !isWindowMode && isMainImage && ((!isGrabMode && isEditingLOI) && !isConnectingLOI)) {
        editingPoint.setLocation(current);
        repaintInternal();
      }
      if (!isZoomMode && !isWindowMode && isMainImage && (isGrabMode && isAdjustingLOI && clickCount == 1)) {
        // LOI shapes are only translated, relative to where they were grabbed, with no scaling.
        int xTrans = current.x - adjustingLOIShapeGrabPoint.x;
        int yTrans = current.y - adjustingLOIShapeGrabPoint.y;
        adjustingLOITransformableShape.setTransform(1.0, 0.0, 0.0, 1.0, xTrans, yTrans);
        shapeLOIAdjusted = true;
        repaintInternal();
      }

      if (!isZoomMode && !isWindowMode && isMainImage && (isGrabMode && isAdjusting && clickCount == 1)) {
        double yScale = 1.0, xScale = 1.0;
        double yTrans = 0.0, xTrans = 0.0;
        if ((grabLocation & 2) == 2) {
          // Dragging the east handle scales about the left edge, which stays fixed. For example, x
          // 10, width 20 and a 10-pixel drag give xScale 1.5 and xTrans -5, so 10 stays at 10 and
          // 30 moves to 40. A width of 0 gives an infinite or NaN scale instead of an exception,
          // and dragging past the opposite edge gives a negative, mirrored scale.
          xScale = (adjustingShapeBounds.getWidth() + (current.x - adjustingShapeGrabPoint.x)) / adjustingShapeBounds.getWidth();
          xTrans = adjustingShapeBounds.getX() - adjustingShapeBounds.getX() * xScale;
        } else if ((grabLocation & 8) == 8) {
          // Dragging the west handle scales about the right edge (x + width). For example, x 10,
          // width 20 and a 10-pixel drag left give xScale 1.5 and xTrans -15, so 30 stays at 30
          // and 10 moves to 0.
          xScale = (adjustingShapeBounds.getWidth() + (adjustingShapeGrabPoint.x - current.x)) / adjustingShapeBounds.getWidth();
          xTrans = (adjustingShapeBounds.getX() + adjustingShapeBounds.getWidth()) - (adjustingShapeBounds.getX() + adjustingShapeBounds.getWidth()) * xScale;
        }
        // The vertical bits work the same way: bit 4 (south) keeps the top fixed, and bit 1
        // (north) keeps the bottom fixed.
        if ((grabLocation & 4) == 4) {
          yScale = (adjustingShapeBounds.getHeight() + (current.y - adjustingShapeGrabPoint.y)) / adjustingShapeBounds.getHeight();
          yTrans = adjustingShapeBounds.getY() - adjustingShapeBounds.getY() * yScale;
        } else if ((grabLocation & 1) == 1) {
          yScale = (adjustingShapeBounds.getHeight() + (adjustingShapeGrabPoint.y - current.y)) / adjustingShapeBounds.getHeight();
          yTrans = (adjustingShapeBounds.getY() + adjustingShapeBounds.getHeight()) - (adjustingShapeBounds.getY() + adjustingShapeBounds.getHeight()) * yScale;
        }
        // Bit 16 is a move: its translation replaces any edge translation computed above.
        if ((grabLocation & 16) == 16) {
          xTrans = current.x - adjustingShapeGrabPoint.x;
          yTrans = current.y - adjustingShapeGrabPoint.y;
        }
        shapeTransform.setTransform(xScale, 0.0, 0.0, yScale, xTrans, yTrans);
        adjustingShape.setShapeTransform(shapeTransform);
        repaintInternal();
      }

      if (isMainImage && !isGrabMode && isROIPolyLineMode && !isZoomMode && !isWindowMode) {
        updatePolyLine(false, point);
        repaintInternal();
      }
      if (!isZoomMode && !isWindowMode && isMainImage && !isGrabMode && isAdjustingRealShape) {
        updateAdjustingRealShape(current);
      }
      if (!isZoomMode && !isWindowMode && isMainImage && (!isGrabMode && isROIToolMode) && !isROIRealShapeMode && !isROIPolyLineMode && !isROIMagicWandMode && containsMouse) {
        // Same sizing rule as updateStructureElement, so the brush keeps its size while dragging.
        double screenToolSizeX = Math.max(currentToolSize * 2 * Math.abs(finalTransform.getScaleX()), Math.abs(finalTransform.getScaleX()));
        double screenToolSizeY = Math.max(currentToolSize * 2 * Math.abs(finalTransform.getScaleY()), Math.abs(finalTransform.getScaleY()));
        structureElement.setFrame(currentCursorX - screenToolSizeX / 2, currentCursorY - screenToolSizeY / 2, screenToolSizeX, screenToolSizeY);
        if (roiCurrentExists) {
          updateBoundsAndHandles(currentROI);
          if (containsMouse) {
            if ((roiMode & 2) != 0) {
              roi[currentROI].doDragCircle(current, currentToolSize, roiFill);
            } else {
              roi[currentROI].doDrag(current, currentToolSize, roiFill);
            }
          }
        }
        repaintInternal();
      }
      // When the slice is not the main image, or no editing mode is active, dragging moves the
      // crosshair. With shift held while a selection shape is being adjusted, it grows the
      // selection box instead.
      if (!isZoomMode && !isWindowMode && !rulerShapeChanged && !angleShapeChanged
              && (!isMainImage || (!isGrabMode && !isROIMode && !isAdjusting))) {
        if (isAdjustingSelectionShape && isMainImage && isShiftDown) {
          updateSelectionBox(current);
        } else {
          if (setCrosshairPosition(current.x, current.y)) {
            parentViewer.updateCrosshairSelection(this);
          }
        }
        repaintInternal();
      }
    } catch (Exception ex) {
      System.err.println("mouseDragged(): " + ex.getMessage());
    }
  }
}
