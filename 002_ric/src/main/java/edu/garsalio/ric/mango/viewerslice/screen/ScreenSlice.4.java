package edu.garsalio.ric.mango.viewerslice.screen;

import edu.garsalio.ric.mango.Mango;
import edu.garsalio.ric.mango.dialogs.cine.VideoCaptureManager;
import edu.garsalio.ric.mango.dialogs.script.ScriptUtils;
import edu.garsalio.ric.mango.viewerslice.SliceViewer;
import edu.garsalio.ric.mango.viewerslice.menus.context.ContextMenuListener;
import edu.garsalio.ric.mango.window.Toolbox;
import edu.garsalio.ric.roi.lines.display.LOIShape;
import edu.garsalio.ric.roi.lines.manager.LOIManager;
import edu.garsalio.ric.roi.mask.display.ROIShape;
import edu.garsalio.ric.roi.points.POI;
import edu.garsalio.ric.roi.points.manager.POIManager;
import edu.garsalio.ric.utilities.AppLogger;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.awt.geom.Ellipse2D;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JComponent;

@SuppressWarnings("serial")
public class ScreenSlice
        extends JComponent
        implements ContextMenuListener, MouseListener, MouseMotionListener, MouseWheelListener, VideoCaptureManager {

	private Point adjustingLOIShapeGrabPoint;

	private Point current;

	private Point editingPoint;

	private Point tempPOIPoint;

	private Rectangle adjustingRealShapeBounds;

	private Rectangle selectionShapeBounds;

	private Rectangle[] bounds;

	private SliceViewer viewer;

	private Toolbox toolBox;

	private boolean angleShapeChanged;

	private boolean containsMouse;

	private boolean isAdjusting;

	private boolean isAdjustingLOI;

	private boolean isAdjustingPOI;

	private boolean isAdjustingRealShape;

	private boolean isAdjustingSelectionShape;

	private boolean isConnectingLOI;

	private boolean isEditingLOI;

	private boolean isGrabMode;

	private boolean isLOIMode;

	private boolean isMainImage;

	private boolean isMetaDown;

	private boolean isPOIMode;

	private boolean isPanning;

	private boolean isPressed;

	private boolean isROIMagicWandMode;

	private boolean isROIMode;

	private boolean isROIPolyLineMode;

	private boolean isROIRealShapeMode;

	private boolean isROIToolMode;

	private boolean isShiftDown;

	private boolean isUpdatingPolyLine;

	private boolean isWindowMode;

	private boolean isZoomMode;

	private boolean loiSelectionChanged;

	private boolean mouseDragged;

	private boolean poiSelectionChanged;

	private boolean realShapeAdjusted;

	private boolean roiCurrentExists;

	private boolean roiExists;

	private boolean roiFill;

	private boolean roiSelectionChanged;

	private boolean rulerShapeChanged;

	private boolean selectionShapeAdjusted;

	private boolean shapeAdjusted;

	private boolean shapeLOIAdjusted;

	private boolean showLineAngle;

	private boolean showLineLength;

	private boolean showingContextMenu;

	private int adjustingPOIGrabDiffX;

	private int adjustingPOIGrabDiffY;

	private int clickCount;

	private int currentCursorType;

	private int currentCursorX;

	private int currentCursorY;

	private int currentROI;

	private int currentSlice;

	private int currentToolSize;

	private int currentX;

	private int currentY;

	private int draggingCursorType;

	private int grabLocation;

	private int originalMouseY;

	private int previousMouseX;

	private int previousMouseY;

	private int roiMode;

	private int sliceDirection;

	private int targetSize;

	private transient LOIManager managerLOI;

	private transient LOIShape adjustingLOI;

	private transient LOIShape angleShape;

	private transient LOIShape editingLOI;

	private transient LOIShape rulerShape;

	private transient Mango mango;

	private transient POI adjustingPOI;

	private transient POIManager managerPOI;

	private transient ROIShape[] roi;

	private transient TransformableShape adjustingLOITransformableShape;

	private transient TransformableShape adjustingRealShape;

	private transient TransformableShape selectionShape;

	public static final Cursor CUSTOM_CURSOR_HAND_CLOSED = Toolkit.getDefaultToolkit().createCustomCursor(
	        new ImageIcon(Mango.class.getResource("images/cursor_hand_closed.gif")).getImage(), new Point(15, 15),
	        "Custom Cursor Hand Closed");

	/**
	 * Handles a mouse press: panning, zooming, grabbing handles of lines, points and regions,
	 * magic wand operations, drawing, double-click selection and crosshair placement.
	 */
	@Override
	public void mousePressed(MouseEvent e) {
		try {
			// Returning here skips every reset below, so all flags keep the values left by the
			// previous press.
			if (viewer.isInWorkingState()) {
				return;
			}

			checkToolBoxTextFields();

			Point point = e.getPoint();
			// updateCurrentLocation must run first, because originalMouseY below copies the
			// currentCursorY it sets.
			updateCurrentLocation(point);
			this.previousMouseX = -1;
			this.previousMouseY = -1;
			this.originalMouseY = currentCursorY;
			this.clickCount = e.getClickCount();
			this.isShiftDown = e.isShiftDown();
			this.isMetaDown = e.isMetaDown();
			this.isZoomMode = e.isAltDown();
			// Only a single meta click counts as window mode; a meta double click does not.
			this.isWindowMode = (isMetaDown && clickCount == 1);

			// This snapshot of viewer state is read once per press; the rest of the method uses
			// these cached values even if the viewer changes them while the press is handled.
			this.roiExists = viewer.getROIManager().hasROI();
			this.currentROI = viewer.getROIManager().getCurrentROI();
			this.roiCurrentExists = viewer.getROIManager().hasROI(currentROI);
			this.roiMode = viewer.getROIMode();
			this.isROIMode = viewer.isROIMode();
			this.isROIToolMode = viewer.isROIToolMode();
			this.isROIRealShapeMode = viewer.isROIRealShapeMode();
			this.isROIPolyLineMode = viewer.isROIPolyLineMode();
			this.isLOIMode = viewer.isLOIMode();
			this.isPOIMode = viewer.isPOIMode();
			this.isROIMagicWandMode = viewer.isROIMagicWandMode();

			// Only these per-press flags are cleared; isConnectingLOI, isUpdatingPolyLine,
			// isPanning, isEditingLOI and isAdjustingSelectionShape carry over from earlier
			// presses.
			this.isPressed = true;
			this.isAdjusting = false;
			this.isAdjustingRealShape = false;
			this.isAdjustingLOI = false;
			this.isAdjustingPOI = false;

			this.realShapeAdjusted = false;
			this.selectionShapeAdjusted = false;
			this.roiSelectionChanged = false;
			this.loiSelectionChanged = false;
			this.poiSelectionChanged = false;
			this.mouseDragged = false;
			this.shapeAdjusted = false;
			this.shapeLOIAdjusted = false;
			this.isGrabMode = false;
			this.rulerShapeChanged = false;
			this.angleShapeChanged = false;
			this.grabLocation = 0;

			// The reset above still happens on the press that closes the menu, but no cursor
			// update, repaint or toolbox change follows.
			if (showingContextMenu) {
				// Stop processing any event so the context menu can get
				// closed without any side effects
				showingContextMenu = false;
				return;
			}

			if (viewer.isZooming() && isZoomMode && isShiftDown && !isWindowMode) {
				// Pan around the image when zooming in
				isPanning = true;
				// The return value is not used and point is read afterwards, so the conversion
				// writes image coordinates into point itself.
				convertScreenToImageLocation(point);
				viewer.setStartPanLocation(point.x, point.y, sliceDirection);
				toolBox.setSelectionMode(3);
				// no other actions are performed while panning
				return;
			}

			boolean isShowingROI = viewer.isShowingROI();
			// With a non-zero ROI mode and ROIs hidden, the edge view is switched on only when
			// neither edge nor mask is shown, and isShowingROI is read again so later checks see
			// the new state.
			if (!isShowingROI && roiMode != 0) {
				if (!viewer.isShowingROIEdge() && !viewer.isShowingROIMask()) {
					viewer.setViewOptionROIEdge(true);
				}
				if (viewer.isViewerHideROI()) {
					viewer.setViewerHideROI(false);
				}
				isShowingROI = viewer.isShowingROI();
			}
			if (isZoomMode) {
				// AWT delivers a double click as a press with count 1 and then one with count 2,
				// so the first press zooms at the cursor before the second resets the factor to
				// 1.0.
				if (clickCount == 2) {
					viewer.setZoomFactor(1.0, true);
				} else {
					viewer.setZoomLocation(currentX, currentY, sliceDirection);
				}
			} else if (!isMetaDown) {
				if (isMainImage && isShowingROI) {
					// Check to see if we hit any LOI handles
					LOIShape grabLOIShape = findProximalLOIHandle(true, isROIPolyLineMode);
					if (grabLOIShape != null) {
						isAdjustingLOI = true;
						adjustingLOI = grabLOIShape;
						// Track the point we hit to move the whole shape
						adjustingLOIShapeGrabPoint.setLocation(current);
						// Create a transformable shape
						adjustingLOITransformableShape = new TransformableShape(adjustingLOI);
						isGrabMode = true;
					}

					// Check for POI grab, selected points only unless in point delete mode
					POI grabPOI = findProximalPOI(viewer.getROIMode() != 512);
					if (grabPOI != null) {
						// Clipboard undo is reset and an undo copy stored before the point can
						// move; special points are left out of the undo copy.
						viewer.resetAllClipboardsUndo();
						if (!grabPOI.isSpecial()) {
							managerPOI.storeUndoCopy();
						}
						isAdjustingPOI = true;
						adjustingPOI = grabPOI;
						// get offset
						int[] grabPOIOffset = findProximalPOIOffset();
						// If no offset is returned, the grab offsets keep whatever values an
						// earlier grab left.
						if (grabPOIOffset.length > 0) {
							adjustingPOIGrabDiffX = grabPOIOffset[0];
							adjustingPOIGrabDiffY = grabPOIOffset[1];
						}
						isGrabMode = true;
					}

					if (grabPOI == null) {
						grabPOI = findProximalSpecialPOI();
						if (grabPOI != null) {
							// An immutable special point is found but not grabbed, so isGrabMode
							// stays false and the press falls through to the other actions.
							if (!grabPOI.isImmutable()) {
								isAdjustingPOI = true;
								adjustingPOI = grabPOI;
								int[] grabPOIOffset = findProximalPOIOffset();
								if (grabPOIOffset.length > 0) {
									adjustingPOIGrabDiffX = grabPOIOffset[0];
									adjustingPOIGrabDiffY = grabPOIOffset[1];
								}
								isGrabMode = true;
							}
						}
					}

					Vector<Integer> selectedIndices = viewer.getROIManager().getSelectedIndices(false, true);
					for (int ctr : selectedIndices) {
						if (viewer.isSelected(this, currentSlice, sliceDirection, ctr)) {
							grabLocation = findProximalHandle(ctr);
							if (grabLocation != 0) {
								// We hit the handle. Update the adjusting shape
								updateAdjustingShape(roi[ctr], grabLocation, ctr);
								isGrabMode = true;
							}
						}
						// isGrabMode may already be true from an LOI or POI hit, in which case
						// this loop tests only the first selected index before breaking.
						if (isGrabMode) {
							break;
						}
					}

					if (grabLocation == 0) {
						// The same early break applies here: with isGrabMode already set, only the
						// first selected index is tested against its bounds.
						for (int ctr : selectedIndices) {
							if (viewer.isSelected(this, currentSlice, sliceDirection, ctr)
							        && bounds[ctr].contains(currentCursorX, currentCursorY)) {
								// We clicked in the middle of the bounds
								setCursor(CUSTOM_CURSOR_HAND_CLOSED);
								currentCursorType = 20;
								// A hit inside the bounds but on no handle is recorded as
								// grabLocation 16 with the closed-hand cursor.
								grabLocation = 16;
								updateAdjustingShape(roi[ctr], grabLocation, ctr);
								isGrabMode = true;
							}
							if (isGrabMode) {
								break;
							}
						}
					}
				}

				boolean isROIMagicWandModeDelete = viewer.isROIMagicWandModeDelete();
				boolean isROIMagicWandModePreserve = viewer.isROIMagicWandModePreserve();
				boolean isROIMagicWandModeCopy = viewer.isROIMagicWandModeCopy();
				boolean isROIMagicWandModeDilate = viewer.isROIMagicWandModeDilate();
				boolean isROIMagicWandModeErode = viewer.isROIMagicWandModeErode();
				// Magic wand actions do not check isGrabMode, so they run even when a handle was
				// grabbed above.
				if (isMainImage && isROIMagicWandMode && isShowingROI) {
					if (roiCurrentExists) {
						if (isROIMagicWandModeDelete) {
							if (viewer.isMultiSliceMode()) {
								viewer.doSelectedComponentRemove3D(current, true);
							} else {
								viewer.doSelectedComponentRemove2D(current, true);
							}
						} else if (isROIMagicWandModePreserve) {
							if (viewer.isMultiSliceMode()) {
								viewer.doSelectedComponentRemove3D(current, false);
							} else {
								viewer.doSelectedComponentRemove2D(current, false);
							}
						} else if (isROIMagicWandModeErode) {
							if (viewer.isMultiSliceMode()) {
								// shift reverses the operation for erode/dilate
								if (isShiftDown) {
									viewer.doSelectedComponentErode3D(current, false, mango.getSmartToolsRangeMin(),
									        mango.getSmartToolsRangeMax());
								} else {
									viewer.doSelectedComponentDilate3D(current, false, mango.getSmartToolsRangeMin(),
									        mango.getSmartToolsRangeMax());
								}
							} else {
								// shift reverses the operation for erode/dilate
								if (isShiftDown) {
									viewer.doSelectedComponentErode2D(current, false, mango.getSmartToolsRangeMin(),
									        mango.getSmartToolsRangeMax());
								} else {
									viewer.doSelectedComponentDilate2D(current, false, mango.getSmartToolsRangeMin(),
									        mango.getSmartToolsRangeMax());
								}
							}
						} else if (isROIMagicWandModeCopy) {
							if (viewer.isMultiSliceMode()) {
								viewer.doSelectedComponentCopy3D(current);
							} else {
								viewer.doSelectedComponentCopy2D(current);
							}
						} else {
							// selection mode
							if (viewer.isMultiSliceMode()) {
								viewer.doSelectedComponentValues3D(current, useSmartTools(),
								        mango.getSmartToolsRangeMin(), mango.getSmartToolsRangeMax());
							} else {
								viewer.doSelectedComponentValues2D(current, useSmartTools(),
								        mango.getSmartToolsRangeMin(), mango.getSmartToolsRangeMax());
							}
						}
					} else {
						// there is no roi but select mode uses autoseg and not
						// connected components
						if (!isROIMagicWandModeDelete && !isROIMagicWandModePreserve && !isROIMagicWandModeDilate
						        && !isROIMagicWandModeErode && !isROIMagicWandModeCopy) {
							if (viewer.isMultiSliceMode()) {
								viewer.doSelectedComponentValues3D(current, useSmartTools(),
								        mango.getSmartToolsRangeMin(), mango.getSmartToolsRangeMax());
							} else {
								viewer.doSelectedComponentValues2D(current, useSmartTools(),
								        mango.getSmartToolsRangeMin(), mango.getSmartToolsRangeMax());
							}
						}
					}
				}
				// Check to see if we editing the line length tool
				if (isMainImage && !isGrabMode && showLineLength) {
					// The ruler is tried first; the angle tool below is only tried when the ruler
					// did not take the press.
					editingPoint = rulerShape.editLineAt(current, targetSize, false);
					isEditingLOI = editingPoint != null;
					editingLOI = rulerShape;
					rulerShapeChanged = isEditingLOI;
				}
				if (isMainImage && !isGrabMode && !rulerShapeChanged) {
					if (showLineAngle) {
						editingPoint = angleShape.editLineAt(current, targetSize, false);
						isEditingLOI = editingPoint != null;
						editingLOI = angleShape;
						angleShapeChanged = isEditingLOI;
					}
				}
				// Determine if we are connecting an end point on another
				// ROIShape that has the same ROI color
				boolean brokeLOI = false;

				if (isMainImage && !isGrabMode && isROIPolyLineMode) {
					if (!isConnectingLOI && !isUpdatingPolyLine && ((roiMode & 0x180) != 0)) {
						LOIShape loi = managerLOI.getShape(currentSlice);
						// The walk stops at the first mutable line of the current ROI color that
						// yields an edit point; lines of other colors are never edited here.
						while (loi != null && !isEditingLOI) {
							if (!loi.isImmutable() && loi.getColor() == currentROI) {
								editingPoint = loi.editLineAt(current, targetSize);
								isEditingLOI = editingPoint != null;
								editingLOI = loi;
								if (isEditingLOI) {
									// Undo state is stored before the line is changed, so a later
									// undo restores the shape as it was before this press.
									viewer.resetAllClipboardsUndo();
									managerLOI.storeUndoCopy();
									managerLOI.updateStateLOIChanged();
								}
								// Break the line
								if (clickCount > 1 && isEditingLOI && editingLOI.isClosed()) {
									// disconnect the closed line on a double
									// click instead of moving the point
									editingLOI.breakClosedShape(editingPoint);
									// We broke the line. Now NULL out editing
									// vars
									editingPoint = null;
									isEditingLOI = false;
									editingLOI = null;
									isConnectingLOI = false;
									brokeLOI = true;
								} else if (clickCount > 1 && isEditingLOI && !editingLOI.isClosed()
								        && ((editingPoint.equals(editingLOI.getStartPoint())
								                || editingPoint.equals(editingLOI.getEndPoint())))) {
									isConnectingLOI = true;
									updatePolyLine(true, point);
								}
							}
							loi = loi.getNext();
						}
					}
					// When a double click on an open end point has just set isConnectingLOI,
					// updatePolyLine runs a second time here on the same press.
					if ((!brokeLOI) && (!isEditingLOI || (isEditingLOI && isConnectingLOI))) {
						updatePolyLine(true, point);
					}
				}

				if (isMainImage && !isGrabMode && isROIRealShapeMode) {
					updateAdjustingRealShape();
				}

				boolean isROIDrawMode = viewer.isROIDrawMode();

				// roiCurrentExists is the value read at the start of the press and is not
				// refreshed after initializeCurrentROI(), so the drawing block below still sees
				// false and does not paint on the press that creates the region.
				if (isMainImage && !isGrabMode && isROIDrawMode && !isLOIMode && !roiCurrentExists) {
					// If there is no current ROI, initialize the current ROI
					viewer.initializeCurrentROI();
				}

				if (isMainImage && (isROIToolMode || isROIRealShapeMode || isROIPolyLineMode) && !isZoomMode && !isGrabMode && isROIMode
						      && roiCurrentExists && (isROIDrawMode || viewer.isShowingROI()) && containsMouse && !isROIMagicWandMode) {
					if (!isShowingROI) {
						// Make sure we are showing ROI.
						viewer.setViewOptionROIEdge(true);
						isShowingROI = true;
					}

					// Rectangle and oval start as a 1x1 shape at the cursor pixel, and their
					// bounds are cached for the adjustment that follows.
					if (roiMode == 69) {
						// rectangle
						adjustingRealShape = new TransformableShape(new Rectangle(currentCursorX, currentCursorY, 1, 1));
						adjustingRealShapeBounds = adjustingRealShape.getBounds();
						isAdjustingRealShape = true;
					} else if (roiMode == 70) {
						// oval
						adjustingRealShape = new TransformableShape(new Ellipse2D.Double(currentCursorX, currentCursorY, 1.0, 1.0));
						adjustingRealShapeBounds = adjustingRealShape.getBounds();
						isAdjustingRealShape = true;
					} else {
						updateStructureElement();
						draggingCursorType = 0;
						// Bit 8 is tested first, so it wins over 0x10 and 0x20 when several are
						// set; bit 2 picks the circle variant, and if none of the three bits is
						// set roiFill keeps its previous value.
						if ((roiMode & 8) != 0) {
							if ((roiMode & 2) != 0) {
								roiFill = roi[currentROI].doClickCircle(current, currentToolSize);
							} else {
								roiFill = roi[currentROI].doClick(current, currentToolSize);
							}
						} else if ((roiMode & 0x10) != 0) {
							if ((roiMode & 2) != 0) {
								roi[currentROI].doClickCircle(current, currentToolSize, false);
							} else {
								roi[currentROI].doClick(current, currentToolSize, false);
							}
							roiFill = false;
						} else if ((roiMode & 0x20) != 0) {
							if ((roiMode & 2) != 0) {
								roi[currentROI].doClickCircle(current, currentToolSize, true);
							} else {
								roi[currentROI].doClick(current, currentToolSize, true);
							}
							roiFill = true;
						}
					}
				}

				boolean loiExists = managerLOI.hasShapes(currentSlice);

				// Determine which of the LOIs we clicked on and toggle their
				// selection

				if (isMainImage && !isZoomMode && !isROIMode && loiExists && isShowingROI) {
					// A double click toggles the selection

					if (clickCount == 2) {
						LOIShape loi;
						// First, determine if there are any LOIShapes matching
						// the current ROIShape color being drawn on top of the
						// point we clicked
						loi = managerLOI.getShape(currentSlice);

						int color = -1;
						boolean containsOfCurrentColor = false;
						while (loi != null) {
							color = loi.getColor();
							// Get both the start and end points and see if
							// either match the location of the mouse.
							Point startPoint = loi.getStartPoint();
							Point endPoint = loi.getEndPoint();
							// The distance test is in image coordinates with a limit under 5: an
							// end point at (10,10) is hit from (13,13), about 4.24 away, but not
							// from (14,14), about 5.66 away.
							if (((endPoint != null) && (endPoint.distance(current) < 5))
							        || startPoint.distance(current) < 5) {
								if (color == currentROI) {
									containsOfCurrentColor = true;
									break;
								}
							}
							loi = loi.getNext();
						}

						// Now, loop through the LOIShaphes again marking them
						// selected/not selected with the following rule:
						// 1. If there are no LOIshapes matching the current
						// ROIShape color being drawn, then toggle any open
						// LOIshape near the point.
						// 2. If there are LOIShapes matching the current
						// ROIShape color being drawn, then toggle only the
						// close points that match the current ROIShape color.
						// Closed shapes are toggled when they contain the point.
						loi = managerLOI.getShape(currentSlice);
						while (loi != null) {
							color = loi.getColor();
							// Closed non-POI shapes toggle whenever they contain the click,
							// whatever their color.
							if (loi.isClosed() && !loi.isPOI())
							// Closed shapes
							{
								if (loi.contains(current)) {
									loi.toggleSelectedState();
									viewer.recordAction("select", new String[] {
									        viewer.getScriptObjectName() + ".roiData.allROIs",
									        ScriptUtils.convertBoolean(loi.isSelected()) }, true);
									loiSelectionChanged = true;
								}
							} else
							// Open shapes
							{
								Point startPoint = loi.getStartPoint();
								Point endPoint = loi.getEndPoint();
								if (startPoint.distance(current) < 5
								        && (!containsOfCurrentColor || (color == currentROI))) {
									// Start point matches
									loi.toggleSelectedState();
									viewer.recordAction("select", new String[] {
									        viewer.getScriptObjectName() + ".roiData.allROIs",
									        ScriptUtils.convertBoolean(loi.isSelected()) }, true);
									loiSelectionChanged = true;
								} else if (!loi.isPOI() && (endPoint.distance(current) < 5)
								        && (!containsOfCurrentColor || (color == currentROI))) {
									// End point matches
									loi.toggleSelectedState();
									viewer.recordAction("select", new String[] {
									        viewer.getScriptObjectName() + ".roiData.allROIs",
									        ScriptUtils.convertBoolean(loi.isSelected()) }, true);
									loiSelectionChanged = true;
								}
							}
							loi = loi.getNext();
						}
					}

					if (loiSelectionChanged) {
						managerLOI.notifySelectionChanged();
					}
				}

				boolean poiExists = managerPOI.hasPoints(currentSlice, sliceDirection);
				if (isMainImage && !isZoomMode && !isROIMode && poiExists && isShowingROI) {
					// A double click toggles the selection

					if (clickCount == 2) {
						POI poi;
						// First, determine if there are any POIs matching the
						// current ROIShape color being drawn on top of the
						// point we clicked
						poi = managerPOI.getPOIs(currentSlice, sliceDirection);

						int color = -1;
						boolean containsOfCurrentColor = false;
						while (poi != null) {
							color = poi.getColor();
							// Each point is projected onto the slice plane: direction 0 uses
							// (x,y), 1 uses (x,z), and any other value uses (y,z).
							if (sliceDirection == 0) {
								tempPOIPoint.setLocation(poi.getX(), poi.getY());
							} else if (sliceDirection == 1) {
								tempPOIPoint.setLocation(poi.getX(), poi.getZ());
							} else {
								tempPOIPoint.setLocation(poi.getY(), poi.getZ());
							}

							// See if the point matches the location of the mouse.
							Point startPoint = tempPOIPoint;
							if ((startPoint.distance(current) < 5)) {
								if (color == currentROI) {
									containsOfCurrentColor = true;
									break;
								}
							}
							poi = poi.getNext(sliceDirection);
						}

						// Now, loop through the POIs again marking them
						// the following rule:
						// If there are no POIs matching the current
						// ROIShape color being drawn, then select any point
						// near the point.
						// If there are POIs matching the current ROIShape
						// color being drawn, then toggle only the close points
						// where the points match the current ROIShape color
						// being drawn.
						poi = managerPOI.getPOIs(currentSlice, sliceDirection);
						while (poi != null) {
							color = poi.getColor();
							if (sliceDirection == 0) {
								tempPOIPoint.setLocation(poi.getX(), poi.getY());
							} else if (sliceDirection == 1) {
								tempPOIPoint.setLocation(poi.getX(), poi.getZ());
							} else {
								tempPOIPoint.setLocation(poi.getY(), poi.getZ());
							}

							Point startPoint = tempPOIPoint;
							if (startPoint.distance(current) < 5) {
								// Start point matches
								if (!containsOfCurrentColor || (color == currentROI)) {
									poi.toggleSelectedState();
									viewer.recordAction("select", new String[] { viewer.getScriptObjectName()
									        + ".roiData.allROIs", ScriptUtils.convertBoolean(poi.isSelected()) }, true);
									poiSelectionChanged = true;
									// The viewer is notified once for every toggled point, not
									// once per pass.
									viewer.pointSelectionChanged();
								}
							}
							poi = poi.getNext(sliceDirection);
						}
					}
				}

				// Determine which of the ROIShapes we clicked on and toggle the ROIShape
				if (!loiSelectionChanged && !poiSelectionChanged) {
					if (isMainImage && !isZoomMode && !isROIMode && roiExists && isShowingROI) {
						if (clickCount == 2) {
							// Used ROIShape indices with the current ROIShape in the first position
							Vector<Integer> used = viewer.getROIManager().getUsedIndicesCurrentFirst();
							for (int ctr : used) {
								// This local boolean hides the int field of the same name for the
								// rest of the loop.
								boolean currentROI = (ctr == viewer.getROIManager().getCurrentROI());
								if (viewer.getROIManager().hasROI(ctr) && roi[ctr].contains(current)) {
									if (viewer.isMultiSliceMode())
									// Multi-slice
									{
										viewer.getROIManager().toggleSelectedState(ctr);
										viewer.recordAction("select", new String[] {
										        viewer.getScriptObjectName() + ".roiData.allROIs",
										        ScriptUtils.convertBoolean(viewer.getROIManager().isSelected(ctr)) },
										        true);
										roiSelectionChanged = true;
										if (currentROI) {
											break;
										}
									} else
									// Single slice
									{
										viewer.getROIManager().toggleSelectedState(ctr, currentSlice, sliceDirection);
										viewer.recordAction("select", new String[] {
										        viewer.getScriptObjectName() + ".roiData.allROIs",
										        ScriptUtils.convertBoolean(viewer.getROIManager().isSelected(ctr)) },
										        true);
										roiSelectionChanged = true;
										if (currentROI) {
											// break because this ROIShape is
											// the current one being drawn.
											break;
										}
									}
								}
							}
						}
						updateSelectedBoundsAndHandles();
					}
					if (clickCount == 2) {
						// A double click on the main image that toggled nothing deselects
						// everything and records that as a script action.
						if (!loiSelectionChanged && !poiSelectionChanged && !roiSelectionChanged && isMainImage && !isZoomMode && !isROIMode) {
							viewer.deselectAll();
							roiSelectionChanged = true;
							viewer.recordAction("selectMenuOption", new String[] { ScriptUtils.convertString("Deselect All") });
							updateSelectedBoundsAndHandles();
						}

					}
				}

				// A point is placed on every non-grabbing press in point mode, including both
				// presses of a double click.
				if (isMainImage && isPOIMode && !isGrabMode) {
					makePOI(current);
				}

				// If nothing else was hit, start a selection rectangle or move the crosshair
				if (!(isZoomMode || rulerShapeChanged || angleShapeChanged || isMetaDown) && 
					(viewer.getZoomFactor() == 1.0) && 
						( (!isMainImage) || (!(isGrabMode || roiSelectionChanged || loiSelectionChanged || poiSelectionChanged || (grabLocation != 0)) && !isROIMode) )) {
					if (isMainImage && isShiftDown) {
						updateAdjustingSelectionShape();
						selectionShape = new TransformableShape(new Rectangle(currentCursorX, currentCursorY, 1, 1));
						selectionShapeBounds = selectionShape.getBounds();
						isAdjustingSelectionShape = true;
					} else {
						// The crosshair selection is propagated only when setCrosshairPosition
						// returns true.
						if (setCrosshairPosition(current.x, current.y)) {
							viewer.updateCrosshairSelection(this);
						}
					}
				}
			}
			updateCursor();
			updateTransforms();
			viewer.repaint();
			// The toolbox selection mode follows the meta and alt keys of this press after all
			// other processing.
			if (isMetaDown) {
				if (isZoomMode) {
					toolBox.setSelectionMode(3);
				} else {
					toolBox.setSelectionMode(1);
				}
			}
		} catch (Exception ex) {
			AppLogger.error(ex);
		}
	}

}
