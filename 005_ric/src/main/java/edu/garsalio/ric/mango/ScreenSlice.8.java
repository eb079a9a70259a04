package edu.garsalio.ric.mango;

import edu.garsalio.ric.roi.LOIManager;
import edu.garsalio.ric.roi.LOIShape;
import edu.garsalio.ric.roi.POI;
import edu.garsalio.ric.roi.POIManager;
import edu.garsalio.ric.roi.POISpecialManager;
import edu.garsalio.ric.roi.ROIShape;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;
import javax.swing.JComponent;

public class ScreenSlice extends JComponent implements MouseListener,
	MouseMotionListener,
	MouseWheelListener {
    
    private MangoSliceViewer parentViewer;
    private MangoToolBox toolBox;
    private MangoExecutive mango;
    
    
    private AffineTransform screenTransform, finalTransform, shapeTransform;
    private BufferedImage textureImage;
    private Rectangle boundingBox,bounds[],adjustingRealShapeBounds, selectionShapeBounds;
    private Point current,adjustingRealShapeStartPoint,editingPoint,selectionShapeStartPoint,checkBoundsPoint;
    private Vector<SliceListener> sliceListeners=new Vector<SliceListener>();
    private ROIShape adjustingShape, roi[];
    private TransformableShape adjustingRealShape,adjustingLOITransformableShape,selectionShape;
    private LOIManager managerLOI;
    private LOIShape editingLOI,adjustingLOI;
    private POIManager managerPOI;
    private POISpecialManager managerSpecialPOI;
    private POI adjustingPOI;
    
    private int overlayRGBData[][],xDim,yDim,currentX,currentY,currentCursorX,currentCursorY,currentSlice,sliceDirection,adjustingNum,textureXdim;
    private int shrinkWrapper[],textureData[],adjustingPOIGrabDiffX,adjustingPOIGrabDiffY;
    private boolean hasOverlay[],isROIMode,roiCurrentExists, roiSelectionChanged;
    private boolean isDragging,isZoomMode,isAdjusting, mouseDragged, shapeAdjusted, isShiftDown, isGrabMode, isMainImage,isAdjustingRealShape,realShapeAdjusted;
    private boolean isROIPolyLineMode,isROIMagicWandMode, loiSelectionChanged,isAdjustingLOI,shapeLOIAdjusted,isPOIMode,isAdjustingPOI,shapePOIAdjusted;
    private boolean isEditingLOI,isConnectingLOI, poiSelectionChanged, incrementShapeFlag, isPressed,initializedSliceListeners,containsMouse,roiFill;
    private boolean selectionShapeAdjusted,isAdjustingSelectionShape,isPanning,isWindowMode;
    private int mouseWheelPrimed;
    private boolean mouseWheelStarted;
    
    /**
     * Set a visual display to indicate an area on the slice is being selected
     *
     * @param point current mouse location
     */
    private void updateSelectionBox(Point point) {
	checkBoundsCurrentLocation();
	// Scale is the new size over the original: width 100, drag started at x 50 and the clamped
	// cursor is at 80, so xScale = (100 + 30) / 100 = 1.3.
	double xScale = (double)(selectionShapeBounds.width + (checkBoundsPoint.x - selectionShapeStartPoint.x))/(double)selectionShapeBounds.width;
	double yScale = (double)(selectionShapeBounds.height + (checkBoundsPoint.y - selectionShapeStartPoint.y))/(double)selectionShapeBounds.height;
	
	// This translation keeps the left and top edges of the original bounds fixed while scaling.
	// With x 20 and scale 1.3, xTrans = 20 - 26 = -6, and 20 * 1.3 - 6 = 20.
	double xTrans = selectionShapeBounds.x - (selectionShapeBounds.x * xScale);
	double yTrans = selectionShapeBounds.y - (selectionShapeBounds.y * yScale);
	
	selectionShape.setTransform(xScale,0.0,0.0,yScale,xTrans,yTrans);
	
	repaintInternal();
    }
    
    /**
     * Shape has changed during a selection on the slice
     *
     * @param point current mouse location
     */
    private void updateAdjustingRealShape(Point point) {
	checkBoundsCurrentLocation();
	//Calculate change from original bounds and set change to adjusting real shape
	double xScale = (double)(adjustingRealShapeBounds.width + (currentCursorX - adjustingRealShapeStartPoint.x))/(double)adjustingRealShapeBounds.width;
	double yScale = (double)(adjustingRealShapeBounds.height + (currentCursorY - adjustingRealShapeStartPoint.y))/(double)adjustingRealShapeBounds.height;
	double xTrans = adjustingRealShapeBounds.x - (adjustingRealShapeBounds.x * xScale);
	double yTrans = adjustingRealShapeBounds.y - (adjustingRealShapeBounds.y * yScale);
	
	adjustingRealShape.setTransform(xScale,0.0,0.0,yScale,xTrans,yTrans);
	repaintInternal();
	
    }
    
    /**
     * Coordinates are outside of bounding box so modify coordinates so that they are at the edge of the bounding box
     */
    private void checkBoundsCurrentLocation() {
	if (boundingBox != null) {
	    // Clamps the cursor to 0..width-2; for a width of 256 that is 0..254. With no bounding
	    // box, checkBoundsPoint keeps its previous value.
	    checkBoundsPoint.x  = Math.min(boundingBox.width - 2,Math.max(currentCursorX,0));
	    checkBoundsPoint.y = Math.min(boundingBox.height - 2,Math.max(currentCursorY,0));
	}
    }
    
    /**
     * Check to see if the selection made can grab a shape and perform the neccessary action
     *
     * @param shape Shape whose bounds define the selection area
     */
    private void selectAllROIsWithinBounds(TransformableShape shape) {
	try {
	    // The inverse of finalTransform maps the screen-space selection back to image coordinates.
	    // A non-invertible transform throws, which is caught below, so nothing gets selected.
	    Rectangle bounds = finalTransform.createInverse().createTransformedShape(shape.createTransformedShape()).getBounds();
	    bounds.x = Math.max(0,bounds.x);
	    bounds.y = Math.max(0,bounds.y);
	    bounds.width = Math.min(xDim,bounds.width);
	    bounds.height = Math.min(yDim, bounds.height);
	    // A selection of one pixel or less in either direction counts as a click and selects
	    // nothing.
	    if (bounds.width > 1 && bounds.height > 1) {
		Vector<POI> allPOIs = managerPOI.findAllPOIsWithinBounds(bounds,
			parentViewer.getMainSliceNumber(),
			parentViewer.getMainSliceDirection());
		Iterator<POI> allPOIsIt = allPOIs.iterator();
		while (allPOIsIt.hasNext()) {
		    POI poi = allPOIsIt.next();
		    poi.setSelectedState(true);
		}
		
		Vector<LOIShape> allLOIs = managerLOI.findAllLOIsWithinBounds(bounds,currentSlice);
		Iterator<LOIShape> allLOIsIt = allLOIs.iterator();
		while (allLOIsIt.hasNext()) {
		    LOIShape loi = allLOIsIt.next();
		    loi.setSelectedState(true);
		}
		
		// Bit ctr is set for each of the 8 ROI slots whose bounds lie wholly inside the selection.
		// ROIs 0 and 2 inside give 0b101.
		byte selectMask = 0;
		for (int ctr = 0; ctr < 8; ctr++) {
		    if (roi != null) {
			if (roi[ctr] != null && bounds.contains(roi[ctr].getBounds())) {
			    selectMask |= (1<<ctr);
			}
		    }
		}
		
		// Or-ing in the current selection makes a box selection add to it rather than replace it:
		// 0b101 | 0b010 = 0b111.
		selectMask |= parentViewer.getROIManager().getSelectedROIs();
		parentViewer.getROIManager().selectSome(selectMask);
	    }
	} catch (Exception ex) {
	    System.err.println("ScreenSlice.selectAllROIsWithinBounds(): " + ex.getMessage());
	}
    }
    
    /**
     * Stroke of the shape has changed: set the shape of the ROI control
     */
    public void updateSetShape(){
	if ((isDragging && roiCurrentExists) && !isROIPolyLineMode) {
	    parentViewer.getROIManager().setShape(currentSlice,
		    sliceDirection,
		    useSmartTools(),
		    mango.getSmartToolsRangeMin(),
		    mango.getSmartToolsRangeMax(),
		    roiFill);
	}
    }
    
    /**
     * Should smart tools be used or not. Combines both preference and keyboard state
     *
     * @return Should smart tools be used
     */
    private boolean useSmartTools() {
	// When the toggle preference is off, the preference alone decides. When it is on, Shift must
	// also be held.
	return mango.isUsingSmartTools() && (!mango.isUsingSmartToolsToggle() || isShiftDown);
    }
    
    /**
     * Mouse key was released: determine what action was performed and preform necessary actions
     *
     * @param me MouseEvent
     */
    @Override
    public void mouseReleased(MouseEvent me) {
	try {
	    // While the viewer is busy, only the press and zoom state is reset so the next press
	    // starts clean.
	    if (parentViewer == null || parentViewer.isInWorkingState()) {
		//Reset mouse states
		isZoomMode = false;
		mouseWheelPrimed = 0;
		isPressed = false;
		return;
	    }
	    
	    boolean separateThreadProcess = false;
	    
	    isDragging = false;
	    isAdjustingRealShape = false;
	    isAdjustingSelectionShape = false;
	    isGrabMode = false;
	    
	    if (editingLOI != null) {
		editingLOI.getUser().shapeChanged(editingLOI);
	    }
	    
	    //If not panning and zoomFactor > 1 then crosshair was clicked
	    if (!isZoomMode && !isPanning && (parentViewer.getZoomFactor() > 1.0) &&
		    !isPOIMode && !shapeAdjusted && !realShapeAdjusted && !roiSelectionChanged &&
		    !loiSelectionChanged && !poiSelectionChanged && !isGrabMode && !(mouseDragged && isROIMode) &&
		    !isROIPolyLineMode && !isROIMagicWandMode &&
		    setCrosshairPosition(current.x,current.y)) {
		parentViewer.updateCrosshairSelection(this);
	    }
	    
	    if (!isZoomMode && isMainImage && !isROIMagicWandMode && (isROIMode || isAdjusting || isAdjustingPOI || isAdjustingLOI) &&
		    parentViewer.isShowingROI()) {
		
		//ROI shape has been adjusted
		if (shapeAdjusted) {
			// An identity transform means no net movement, so the ROI is left alone, but the
			// transform is still cleared.
			if (!shapeTransform.isIdentity()) {
				if (parentViewer.isVOIMode()) {
					// A clone is handed over so that clearing shapeTransform afterwards does not
					// change what the manager propagates.
					parentViewer.getROIManager().propogateSetShape(sliceDirection,
							(AffineTransform)shapeTransform.clone(),screenTransform,adjustingNum);
					// The propagation handles its own refresh, so the repaint block below is
					// skipped.
					separateThreadProcess = true;
				} else {
					parentViewer.getROIManager().setShape(currentSlice, sliceDirection, adjustingShape,
							adjustingNum);
				}
			}
			clearShapeTransform();
		} else if (realShapeAdjusted) { //Internal shape was changed
		    Shape adjustingRealShapeTransformed=null;
		    try {
			// If inversion fails, the shape stays null and is still passed to setShape.
			adjustingRealShapeTransformed = finalTransform.createInverse().createTransformedShape(adjustingRealShape.createTransformedShape());
		    } catch (Exception ex) {
			
		    }
		    parentViewer.getROIManager().setShape(currentSlice,
			    sliceDirection,
			    adjustingRealShapeTransformed,
			    true,
			    useSmartTools(),
			    mango.getSmartToolsRangeMin(),
			    mango.getSmartToolsRangeMax());
		    updateROIShape();
		} else if (roiCurrentExists && !isROIPolyLineMode) {
		    parentViewer.getROIManager().setShape(currentSlice, sliceDirection,
			    useSmartTools(),
			    mango.getSmartToolsRangeMin(), mango.getSmartToolsRangeMax(),roiFill, mango.getToolSliceRangeAbove(), mango.getToolSliceRangeBelow(),
			    false);
		}
	    }
	    
	    if (selectionShapeAdjusted) {
		selectAllROIsWithinBounds(selectionShape);
	    }
	    
	    if (!isZoomMode && isMainImage && shapeLOIAdjusted) {
		// The undo copy is stored before the new path is applied, so undo restores the shape as it
		// was before the drag.
		parentViewer.resetAllClipboardsUndo();
		managerLOI.storeUndoCopy();
		managerLOI.updateStateLOIChanged();
		adjustingLOI.setPath(adjustingLOITransformableShape.createTransformedShape().getPathIterator(null));
	    }
	    
	    if (loiSelectionChanged) {
		managerLOI.notifySelectionChanged();
	    }
	    
	    if (!isZoomMode && isMainImage && shapePOIAdjusted) {
		if (adjustingPOI.isSpecial())
		    managerSpecialPOI.updatePOI(adjustingPOI);
		else
		    managerPOI.updatePOI(adjustingPOI);
		shapePOIAdjusted=true;
		parentViewer.pointChangingStopped(adjustingPOI);
	    }
	    
	    // All per-press state is reset so the next press starts clean.
	    isAdjusting = false;
	    isAdjustingLOI = false;
	    isAdjustingPOI = false;
	    shapeLOIAdjusted = false;
	    shapePOIAdjusted = false;
	    selectionShapeAdjusted = false;
	    adjustingPOI = null;
	    adjustingPOIGrabDiffY = 0;
	    adjustingPOIGrabDiffX = 0;
	    adjustingLOI = null;
	    adjustingLOITransformableShape = null;
	    isZoomMode = false;
	    mouseWheelPrimed = 0;
	    isWindowMode = false;
	    isPanning = false;
	    isPressed = false;
	    
	    parentViewer.setZoomFactorPrevious(parentViewer.getZoomFactor());
	    
	    // While connecting, the LOI being edited is kept so the connection can continue over later
	    // presses.
	    if (!isConnectingLOI) {
		editingLOI = null;
		editingPoint = null;
		isEditingLOI = false;
	    }
	    
	    updateCursor();
	    
	    if (parentViewer.isSynced())
		mango.updateSurfaces();
	    else
		parentViewer.updateSurface();
	    
	    // These refreshes are skipped while a separate propagation is running.
	    if (!separateThreadProcess) {
		parentViewer.updateFrameMenu();
		parentViewer.updateROISlices();
		updateSelectedBoundsAndHandles();
		parentViewer.paintAllSlices();
	    }
	    
	    // The tool box returns to mode 0 unless a special navigation function is primed.
	    if (!parentViewer.isSpecialNavFunctionPrimed()) {
		toolBox.setSelectionMode(0);
	    }
	} catch (Exception ex) {
	    System.err.println("mouseReleased(): " + ex.getMessage());
	    ex.printStackTrace();
	}
    }
    
    /**
     * Something has entered this slice
     *
     * @param me MouseEvent
     */
    public void mouseEntered(MouseEvent me) {
	try {
	    if (parentViewer == null) return;
	    updateCurrentLocation(me.getPoint());
	    
	    if (parentViewer.isROIToolMode())
		updateStructureElement();
	    checkToolBoxTextFields();
	    containsMouse=true;
	    parentViewer.setContainsMouse(true);
	    if (mango.isCurrentActiveViewer(parentViewer)) {
		checkToolBoxMouseLabels();
	    }
	    updateCursor();
	    if (!parentViewer.isInWorkingState())
		repaintInternal();
	} catch (Exception ex) {
	    System.err.println("mouseEntered(): " + ex.getMessage());
	}
    }
    
    /**
     * Something has exited this slice
     *
     * @param me MouseEvent
     */
    @Override
    public void mouseExited(MouseEvent me) {
	try {
	    if (parentViewer == null) return;
	    toolBox.updateMouseLabelOutOfBounds();
	    containsMouse=false;
	    parentViewer.setContainsMouse(false);
	    updateCursor();
	    if (!parentViewer.isInWorkingState())
		repaintInternal();
	    isZoomMode = false;
	    mouseWheelPrimed = 0;
	} catch (Exception ex) {
	    System.err.println("mouseExited(): " + ex.getMessage());
	}
    }
    
    /**
     * Mouse wheel was moved: determine what action was performed and preform necessary actions
     *
     * @param mwe MouseEvent
     */
    @Override
    public void mouseWheelMoved(MouseWheelEvent mwe) {
	// Each wheel notch moves one slice. The tool box is updated only if the viewer accepted the
	// new slice number.
	if (parentViewer.isScrollwheelSlices()) {
	    int diff = mwe.getWheelRotation();
	    if (parentViewer.setMainSliceNumber(parentViewer.getMainSliceNumber() + diff)) {
		parentViewer.updateToolBoxSlice(sliceDirection,diff);
	    }
	} else {
	    // Zooming starts only after more than 5 notches have been accumulated. With one-notch
	    // events, the first six only prime it and the seventh zooms. Once in zoom mode, every
	    // event zooms. Release and exit reset both.
	    if (isZoomMode || mouseWheelPrimed > 5) {
		isZoomMode = true;
		parentViewer.setZoomLocation(currentX,currentY,sliceDirection);
		// Each notch changes the zoom factor by 0.05, with its sign taken from the rotation
		// direction.
		double zoomFactorCurrent = (mwe.getWheelRotation()) * 0.05;
		
		//Add the previous zoom to the current
		parentViewer.setZoomFactor(parentViewer.getZoomFactorPrevious() + zoomFactorCurrent,sliceDirection);
		parentViewer.setZoomFactorPrevious(parentViewer.getZoomFactor());
		updateTransforms();
		
		updateROIShape();
		repaintInternal();
		// The switch to tool box mode 2 happens only once, guarded by mouseWheelStarted.
		if (!mouseWheelStarted) {
		    toolBox.setSelectionMode(2);
		    mouseWheelStarted = true;
		}
	    }
	    // The absolute value is used, so both directions count toward priming.
	    mouseWheelPrimed += Math.abs(mwe.getWheelRotation());
	}
    }
    
    public void mouseClicked(MouseEvent me) {
    }
    
    
    /**
     * Update all the ROI shapes
     */
    public void updateROIShape() {
	updateROIShape(currentSlice,null);
    }
    
    /**
     * Update a ROI shape
     *
     * @param updateSlice number of the slice to update
     */
    public void updateROIShape(int updateSlice) {
	updateROIShape(updateSlice, null);
    }
    
    /**
     * Update the ROI shape
     *
     * @param updateSlice number of the slice to update
     * @param useTransform transform to apply to the ROI shape
     */
    public void updateROIShape(int updateSlice, AffineTransform useTransform) {
	if (parentViewer == null) return;
	
	// A null transform means the current screen transform.
	if (useTransform == null)
	    useTransform = finalTransform;
	
	// Without any ROI, roi keeps the array it already had.
	if (parentViewer.getROIManager().hasROI())
	    roi = parentViewer.getROIManager().getShape(updateSlice,sliceDirection,useTransform);
	updateSelectedBoundsAndHandles(useTransform);
	
	incrementShapeFlag = false;
    }
    
    /**
     * Clear the temporary data for creating and viewing the overlay data.
     */
    public void clearOverlayData() {
	// The overlay is stored row-major: offset = y * xDim + x, so (10, 3) with xDim 256 is 778.
	// Only channels flagged in hasOverlay are touched.
	for (int ctrY = 0;ctrY < yDim; ctrY++) {
	    int offsetY = xDim * ctrY;
	    for (int ctrX = 0;ctrX < xDim; ctrX++) {
		int offset = offsetY + ctrX;
		for (int ctr = 0; ctr < 8; ctr++) {
		    if (hasOverlay[ctr]) {
			overlayRGBData[ctr][offset] = 0;
		    }
		}
	    }
	}
    }
    
    /**
     * Set the underlying texture image to be viewed
     *
     * @param bi BufferedImage that is the new texture image  
     */
    public void setTextureImage(BufferedImage bi) {
	// shrinkWrapper is sized from the slice dimensions, while textureXdim is taken from the image,
	// since the two widths may differ.
	shrinkWrapper = new int[xDim * yDim];
	textureImage = bi;
	textureXdim = bi.getWidth();
	// The raster must be backed by a DataBufferInt, otherwise this cast throws. getData returns
	// the backing array, so writes to textureData show up in the image.
	textureData = ((DataBufferInt)textureImage.getRaster().getDataBuffer()).getData();
	updateScreenSlice();
    }
    
    /**
     * Clear the texture image data
     */
    public void clearTextureData() {
	// shrinkWrapper and textureXdim are left as they were.
	textureImage = null;
	textureData = null;
    }
    
    /**
     * Get the underlying texture image that is being viewd
     *
     * @return BufferedImage texture image that is being viewed
     */
    public BufferedImage getTextureImage() {
	return textureImage;
    }
    
    /**
     * Update and repaint the slice image and the overlay image
     */
    public void updateScreenSlice() {
	updateScreenSlice(currentSlice,true);
    }
    
    /**
     * Add a new SliceListener
     *
     * @param sl SliceListener that is to be added
     */
    public void addSliceListener(SliceListener sl) {
	sliceListeners.add(sl);
	// This flag is set on the first add and is not cleared by removal.
	initializedSliceListeners = true;
    }
    
    /**
     * Remove an existing SliceListener
     *
     * @param sl SliceListener that is to be removed
     */
    public void removeSliceListener(SliceListener sl) {
	sliceListeners.remove(sl);
    }
    
    /**
     * Remove all listeners
     */
    private void removeAllSliceListeners() {
	sliceListeners.removeAllElements();
    }
    
    /**
     * Notify all listeners that the slice has changed
     */
    private void notifyAllSliceListeners() {
	// Listeners are notified in the order they were added.
	Enumeration<SliceListener> en = sliceListeners.elements();
	while(en.hasMoreElements()) {
	    en.nextElement().sliceChanged(currentSlice,sliceDirection,isMainImage);
	}
    }
    
    /**
     * Update and repaint the slice image
     *
     * @param updateTexture should the texture image be recalculated
     */
    public void updateScreenSlice(boolean updateTexture) {
	updateScreenSlice(currentSlice,null,updateTexture);
    }
    
    /**
     * Update and repaint the slice image
     *
     * @param updateSlice slice number
     * @param updateTexture should the texture image be recalculated
     */
    public void updateScreenSlice(int updateSlice, boolean updateTexture) {
	updateScreenSlice(updateSlice,null,updateTexture);
    }
}
