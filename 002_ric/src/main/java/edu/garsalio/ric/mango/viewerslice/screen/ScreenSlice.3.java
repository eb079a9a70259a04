package edu.garsalio.ric.mango.viewerslice.screen;

import edu.garsalio.ric.mango.Mango;
import edu.garsalio.ric.mango.dialogs.cine.VideoCaptureManager;
import edu.garsalio.ric.mango.viewerslice.SliceViewer;
import edu.garsalio.ric.mango.viewerslice.menus.context.ContextMenuListener;
import edu.garsalio.ric.mango.window.Toolbox;
import edu.garsalio.ric.roi.lines.display.LOIShape;
import edu.garsalio.ric.roi.lines.manager.LOIManager;
import edu.garsalio.ric.roi.mask.display.ROIShape;
import edu.garsalio.ric.roi.points.POI;
import edu.garsalio.ric.utilities.AppLogger;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.RectangularShape;
import java.awt.image.BufferedImage;
import java.util.List;
import javax.swing.JComponent;

public class ScreenSlice extends JComponent implements ContextMenuListener, MouseListener, MouseMotionListener, MouseWheelListener, VideoCaptureManager {

	private transient BufferedImage screenSlice;
	private transient BufferedImage textureImage;

	private AffineTransform screenTransform;
	private AffineTransform shapeTransform;
	private AffineTransform finalTransform;

	private GeneralPath polyLinePath;

	private Point current;
	private Point polyLineStart;
	private Point editingPoint;

	private Point adjustingShapeGrabPoint;
	private Point adjustingLOIShapeGrabPoint;
	private Rectangle adjustingShapeBounds;

	private RectangularShape structureElement;
	private transient ROIShape[] roi;
	private transient ROIShape adjustingShape;
	private transient TransformableShape adjustingLOITransformableShape;
	private transient POI adjustingPOI;

	private double xSize;
	private double ySize;

	private boolean angleShapeChanged;
	private boolean rulerShapeChanged;
	private boolean showCrosshairs;
	private boolean isPanning;
	private boolean isZoomMode;
	private boolean mouseDragged;
	private boolean isDragging;
	private boolean isEditingLOI;
	private boolean isAdjustingLOI;
	private boolean isAdjustingPOI;
	private boolean isConnectingLOI;
	private boolean isUpdatingLOI;
	private boolean isUpdatingPolyLine;
	private boolean isROIMagicWandMode;
	private boolean isROIRealShapeMode;
	private boolean isROIPolyLineMode;
	private boolean isMainImage;
	private boolean isGrabMode;
	private boolean isROIToolMode;
	private boolean isROIMode;
	private boolean isWindowMode;
	private boolean isAdjusting;
	private boolean isAdjustingRealShape;
	private boolean isAdjustingSelectionShape;
	private boolean isShiftDown;
	private boolean isPressed;
	private boolean roiFill;
	private boolean polyLineCloseArmed;
	private boolean incrementShapeFlag;
	private boolean shapeLOIAdjusted;
	private boolean shapePOIAdjusted;
	private boolean usePreview;
	private boolean roiCurrentExists;
	private boolean capturingVideo;
	private boolean containsMouse;

	private int currentSlice;
	private int sliceDirection;
	private int xDim;
	private int yDim;
	private int numSlices;

	private int clickCount;
	private int grabLocation;

	private int previousMouseX;
	private int previousMouseY;
	private int originalMouseY;
	private int mouseWheelPrimed;
	private int roiMode;
	private int currentROI;
	private int currentToolSize;
	private int currentCursorX;
	private int currentCursorY;
	private int currentCursorType;
	private int draggingCursorType;
	private int adjustingPOIGrabDiffX;
	private int adjustingPOIGrabDiffY;

	private boolean mouseWheelStarted;

	private transient List<BufferedImage> pluginOverlays;

	private transient Mango mango;
	private SliceViewer viewer;
	private Toolbox toolBox;
	private transient LOIManager managerLOI;
	private transient LOIShape editingLOI;

	public BufferedImage getScreenSlice() {
		return screenSlice;
	}

	public boolean isShowCrosshairs() {
		return showCrosshairs;
	}

	public int getSliceDirection() {
		return sliceDirection;
	}

	public BufferedImage getTextureImage() {
		return textureImage;
	}

	// ****************************************Video Capture - VideoCaptureManager implementation
	@Override
	public Dimension getVideoFrameDimensions() {
		return getSize();
	}

	public BufferedImage getVideoImage() {
		// The frame matches the component's current size and has no alpha channel.
		return getImage(new BufferedImage(getSize().width, getSize().height, BufferedImage.TYPE_INT_RGB), currentSlice, true, false, true);
	}

	public int getXdim() {
		return xDim;
	}

	public double getXmm() {
		// Extent in millimetres: 256 voxels of 0.9 mm give 230.4.
		return xDim * xSize;
	}

	public double getXSize() {
		return xSize;
	}

	/**
	 * @return ratio of the x voxel size to the y voxel size
	 */
	public double getXYratio() {
		// A zero y size yields Infinity or NaN rather than an exception.
		return xSize / ySize;
	}

	public int getYdim() {
		return yDim;
	}

	public double getYmm() {
		return yDim * ySize;
	}

	public double getYSize() {
		return ySize;
	}

	/**
	 * @return ratio of the y voxel size to the x voxel size
	 */
	public double getYXratio() {
		// A zero x size yields Infinity or NaN rather than an exception.
		return ySize / xSize;
	}

	public boolean hasActivePolyLine() {
		return isUpdatingPolyLine;
	}

	public boolean incrementCurrentSlice() {
		// Stops at the last slice (numSlices - 1) and returns false without any update or repaint.
		if (currentSlice < numSlices - 1) {
			currentSlice++;
			// The image is flagged stale before the screen slice is rebuilt so the rebuild uses
			// the new slice.
			needsImageUpdate();
			updateScreenSlice();
			updateROIShape();
			repaint();
			return true;
		}
		return false;
	}

	public boolean incrementShape(double xTrans, double yTrans, int roiNum) {
		boolean didOperation = false;
		if (canTranslate() && viewer.getROIManager().isSelected(roiNum)) {
			incrementShapeFlag = true;
			// Scale 1 makes this a pure translation by the given amounts.
			setShapeTransform(1, 1, xTrans, yTrans, roiNum);
			didOperation = true;
			if (viewer.isMultiSliceMode()) {
				// A copy is passed so the shared shapeTransform can be cleared right after.
				viewer.getROIManager().propagateSetShape(sliceDirection, (AffineTransform) shapeTransform.clone(), screenTransform, roiNum, false);
				clearShapeTransform();
			} else {
				viewer.getROIManager().setShape(currentSlice, sliceDirection, adjustingShape, roiNum, false);
				clearShapeTransform();
				viewer.updateROISlices();
				updateSelectedBoundsAndHandles();
				viewer.repaint();
			}
		}
		return didOperation;
	}

	public boolean isCapturingVideo() {
		return capturingVideo;
	}

	public boolean isDragging() {
		return isDragging;
	}

	public boolean isEditingLOI() {
		return isEditingLOI;
	}

	public boolean isPressed() {
		return isPressed;
	}

	/**
	 * @return true if the slice direction is affected by radiological orientation.
	 */
	public boolean isRadiologicalSensitive() {
		return (sliceDirection == 0 || sliceDirection == 1);
	}

	/**
	 * @return true if the preview is in use.
	 */
	public boolean isShowingPreview() {
		return usePreview;
	}

	public boolean isUpdatingPolyline() {
		return isUpdatingPolyLine;
	}

	public void makeLOI(){
		if(isUpdatingLOI) {
			// An undo copy is stored before the new line is added or connected.
			viewer.resetAllClipboardsUndo();
			managerLOI.storeUndoCopy();

			AffineTransform inverseTrans = null;
			// If the inverse cannot be formed, the null transform makes the iterator yield the
			// path in its screen coordinates.
			try {
				inverseTrans = finalTransform.createInverse();
			} catch (Exception ex) {
				AppLogger.warn(ex);
			}

			PathIterator it = polyLinePath.getPathIterator(inverseTrans);
			LOIShape shapeLOI = new LOIShape(it, currentSlice, viewer.getRoiColor(), viewer, viewer);
			// When editing, the new line is joined to the edited LOI at editingPoint; otherwise it
			// is added as a separate LOI.
			if(isEditingLOI) {
				managerLOI.updateStateLOIChanged();
				editingLOI.connect(shapeLOI, editingPoint);
			} else
				managerLOI.addLOI(shapeLOI, true, true);

			// All polyline and editing state is cleared so the next click starts a new line.
			isEditingLOI=false;
			editingPoint=null;
			editingLOI=null;
			isConnectingLOI=false;

			polyLinePath=null;
			polyLineStart=null;
			isUpdatingPolyLine=false;
			isUpdatingLOI=false;
			polyLineCloseArmed=false;

			viewer.repaint();
		}
	}

	public BufferedImage addPluginOverlay() {
		// Overlays use image dimensions, not screen size, and carry alpha so unpainted pixels stay
		// transparent.
		BufferedImage pluginOverlay = new BufferedImage(xDim, yDim, BufferedImage.TYPE_INT_ARGB);
		pluginOverlays.add(pluginOverlay);
		return pluginOverlay;
	}

	// **************************************************MouseListener
	@Override
	public void mouseClicked(MouseEvent me) {}

	/**
	 * Update the current mouse location and handle the drag for the active mode, unless the viewer is working.
	 */
	@Override
	public void mouseDragged(MouseEvent me) {
		// Drags are ignored entirely while the viewer is busy, so no drag state is set.
		if (viewer == null || viewer.isInWorkingState()) {
			return;
		}

		mouseDragged = true;
		isDragging = true;
		// Keeps the cursor that was active when the drag began.
		draggingCursorType = currentCursorType;

		Point point = me.getPoint();
		if (isPanning) {
			needsImageUpdate();
			// The point is converted in place, and the early return below leaves current and the
			// cursor position unchanged for the whole pan.
			convertScreenToImageLocation(point);
			viewer.setCurrentPanLocation(point.x, point.y, sliceDirection);
			return; // Short Circuit so no further updates needed during Pan ops.
		}

		updateCurrentLocation(point);

		// We are in zoom mode
		if (isZoomMode && !isWindowMode && containsMouse) {
			// update the zoom based on current and original position.
			double zoomFactorCurrent = (double) (originalMouseY - currentCursorY) * 0.05D;
			viewer.setZoomFactor(viewer.getZoomFactorPrevious() - zoomFactorCurrent, true);
			updateTransforms();
			updateROIShape();
			repaint();
		}

		if (isWindowMode && !isZoomMode) {
			// -1 marks no previous sample, so the first drag event only records the position and
			// the window/level does not jump.
			if (previousMouseX != -1 && previousMouseY != -1) {// No jump on transition
				viewer.windowLevelChanged(previousMouseX - currentCursorX, previousMouseY - currentCursorY);
			}

			previousMouseX = currentCursorX;
			previousMouseY = currentCursorY;
		}

		// Only single-click drags move a point; clickCount is checked against 1 here.
		if (!isZoomMode && !isWindowMode && isMainImage && isGrabMode && isAdjustingPOI && clickCount == 1) {
			adjustingPOI.updatePOI(new Point(current.x + adjustingPOIGrabDiffX, current.y + adjustingPOIGrabDiffY), currentSlice, sliceDirection);
			shapePOIAdjusted = true;
			if (adjustingPOI.isSpecial())
				viewer.pointChanged(adjustingPOI);
			repaint();
		}

		if (!isZoomMode && !isWindowMode && isMainImage && !isGrabMode && isEditingLOI && !isConnectingLOI) {
			editingPoint.setLocation(current);
			repaint();
		}

		if (!isZoomMode && !isWindowMode && isMainImage && isGrabMode && isAdjustingLOI && clickCount == 1) {
			// The LOI offset follows the same rule, measured from the grab point taken at press.
			int xTrans = current.x - adjustingLOIShapeGrabPoint.x;
			int yTrans = current.y - adjustingLOIShapeGrabPoint.y;

			// The offset is absolute from the grab point, so each event replaces the previous
			// translation rather than adding to it.
			adjustingLOITransformableShape.setTransform(1, 0, 0, 1, xTrans, yTrans);
			shapeLOIAdjusted = true;

			repaint();
		}

		if (!isZoomMode && !isWindowMode && isMainImage && isGrabMode && isAdjusting && clickCount == 1) {

			double yScale = 1.0, xScale = 1.0;
			double yTrans = 0.0, xTrans = 0.0;

			if ((grabLocation & 2) == 2) { // grab right side
				// Right-edge resize keeps the left edge fixed: with x=10, w=20 and a 10 px drag
				// right, xScale=1.5 and xTrans=10-15=-5, so 10*1.5-5 is still 10.
				xScale = (adjustingShapeBounds.getWidth() + (current.x - adjustingShapeGrabPoint.x)) / adjustingShapeBounds.getWidth();
				xTrans = adjustingShapeBounds.getX() - (adjustingShapeBounds.getX() * xScale);
			} else if ((grabLocation & 8) == 8) { // grab left side
				// Left-edge resize keeps the right edge (x+w) fixed: with x=10, w=20 and a 10 px
				// drag left, xScale=1.5 and xTrans=30-45=-15, so 30*1.5-15 is still 30.
				xScale = (adjustingShapeBounds.getWidth() + (adjustingShapeGrabPoint.x - current.x)) / adjustingShapeBounds.getWidth();
				xTrans = (adjustingShapeBounds.getX() + adjustingShapeBounds.getWidth()) - ((adjustingShapeBounds.getX() + adjustingShapeBounds.getWidth()) * xScale);
			}

			// Same rule vertically: a bottom grab keeps the top edge fixed and a top grab keeps
			// the bottom edge fixed.
			if ((grabLocation & 4) == 4) { // grab bottom
				yScale = (adjustingShapeBounds.getHeight() + (current.y - adjustingShapeGrabPoint.y)) / adjustingShapeBounds.getHeight();
				yTrans = adjustingShapeBounds.getY() - (adjustingShapeBounds.getY() * yScale);
			} else if ((grabLocation & 1) == 1) { // grab top
				yScale = (adjustingShapeBounds.getHeight() + (adjustingShapeGrabPoint.y - current.y)) / adjustingShapeBounds.getHeight();
				yTrans = (adjustingShapeBounds.getY() + adjustingShapeBounds.getHeight()) - ((adjustingShapeBounds.getY() + adjustingShapeBounds.getHeight()) * yScale);
			}

			// A center grab replaces any translation computed from the side bits with the plain
			// offset from the grab point.
			if ((grabLocation & 16) == 16) { // grab center
				xTrans = current.x - adjustingShapeGrabPoint.x; // translation only
				yTrans = current.y - adjustingShapeGrabPoint.y;
			}
			shapeTransform.setTransform(xScale, 0, 0, yScale, xTrans, yTrans);
			adjustingShape.setShapeTransform(shapeTransform);
			repaint();
		}

		if (isMainImage && !isGrabMode && isROIPolyLineMode && !isZoomMode && !isWindowMode) {
			updatePolyLine(false, point);
			repaint();
		}

		// If we are adjusting a real shape
		if (!isZoomMode && !isWindowMode && isMainImage && !isGrabMode && isAdjustingRealShape) {
			updateAdjustingRealShapePoint();// update real shape properties.
		}

		// Draw ROI shape
		if (!isZoomMode && !isWindowMode && isMainImage && !isGrabMode && isROIToolMode && !isROIRealShapeMode && !isROIPolyLineMode && !isROIMagicWandMode && containsMouse) {

			// Tool diameter in screen pixels, never smaller than one voxel: tool size 3 at scale 2
			// gives 12 px, and tool size 0 gives 2 px.
			double screenToolSizeX = Math.max(currentToolSize * 2 * Math.abs(finalTransform.getScaleX()), Math.abs(finalTransform.getScaleX()));// min width is 1 pixel
			double screenToolSizeY = Math.max(currentToolSize * 2 * Math.abs(finalTransform.getScaleY()), Math.abs(finalTransform.getScaleY()));// min height is 1 pixel
			structureElement.setFrame(currentCursorX - (screenToolSizeX / 2), currentCursorY - (screenToolSizeY / 2), screenToolSizeX, screenToolSizeY);

			if (roiCurrentExists) {
				updateBoundsAndHandles(currentROI);
				if (containsMouse) {
					// bit 2 of the ROI mode selects circular dragging
					if ((roiMode & 2) != 0) {
						roi[currentROI].doDragCircle(current, currentToolSize, roiFill);
					} else {
						roi[currentROI].doDrag(current, currentToolSize, roiFill);
					}
				}
			}

			repaint();
		}

		if (!isZoomMode && !isWindowMode && !rulerShapeChanged && !angleShapeChanged) {

			// On the main image the crosshair moves only when no grab, ROI or adjust mode is
			// active; other images always track it.
			if (!isMainImage || (!isGrabMode && !isROIMode && !isAdjusting)) {

				// With shift held, the drag grows the selection box instead of moving the
				// crosshair.
				if (isAdjustingSelectionShape && isMainImage && isShiftDown) {
					updateSelectionBox();
				} else if (setCrosshairPosition(current.x, current.y)) {
					viewer.updateCrosshairSelection(this);
				}

				repaint();
			}
		}

		checkToolBoxMouseLabels();
	}

	/**
	 * Update the current mouse location, tool box and cursor when the mouse enters.
	 */
	@Override
	public void mouseEntered(MouseEvent me) {
		if (viewer == null) {
			return;
		}
		updateCurrentLocation(me.getPoint());

		// When the cursor enters a tool size is not likely to be set in the structure element until the mouse moves
		// so update it here also
		if (viewer.isROIToolMode()) {
			updateStructureElement();
		}

		checkToolBoxTextFields();
		containsMouse = true;
		viewer.setContainsMouse(true);

		if (mango.isCurrentActiveViewer(viewer)) {
			checkToolBoxMouseLabels();
		}

		updateCursor();

		if (!viewer.isInWorkingState()) {
			repaint();
		}
	}

	/**
	 * Reset the mouse labels, cursor and mouse modes when the mouse leaves.
	 */
	@Override
	public void mouseExited(MouseEvent me) {
		if (viewer == null) {
			return;
		}
		toolBox.updateMouseLabelOutOfBounds();
		containsMouse = false;
		viewer.setContainsMouse(false);

		updateCursor();

		if (!viewer.isInWorkingState()) {
			repaint();
		}

		// check if zoom mouse mode is active and reset if the mouse leaves the window
		isZoomMode = false;
		// check if mouse wheel primed is set and reset if the mouse leaves the window
		mouseWheelPrimed = 0;
	}

	@Override
	public void mouseMoved(MouseEvent me) {
		if (viewer == null) {
			return;
		}

		// After a mouse wheel event, reset the selection mode.
		if (mouseWheelStarted) {
			// The selection mode set by the wheel lasts until the next move, unless a special
			// navigation function is primed.
			if (!viewer.isSpecialNavFunctionPrimed()) {
				toolBox.setSelectionMode(0);
			}
			mouseWheelStarted = false;
		}

		updateCurrentLocation(me.getPoint());
		if (viewer.isROIToolMode()) {
			updateStructureElement();
		}

		if (mango.isCurrentActiveViewer(viewer)) {
			checkToolBoxMouseLabels();
		}

		updateCursor();

		// Plain moves repaint only for zoom, an open polyline or the ROI tool, to avoid redrawing
		// on every motion.
		if (isZoomMode || (isMainImage && (isUpdatingPolyLine || viewer.isROIToolMode()) && !viewer.isInWorkingState())) {
			repaint();
		}
		// check if zoom mouse mode is active and reset
		isZoomMode = false;
		// reset the mouse wheel primed state
		mouseWheelPrimed = 0;
	}
}
