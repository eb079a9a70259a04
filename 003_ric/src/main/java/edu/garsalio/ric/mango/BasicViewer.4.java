package edu.garsalio.ric.mango;
import edu.garsalio.ric.roi.LOIManager;
import edu.garsalio.ric.roi.LOIOrthogonal;
import edu.garsalio.ric.roi.LOIShape;
import edu.garsalio.ric.roi.LOIShapeUser;
import edu.garsalio.ric.roi.LOISpecialManager;
import edu.garsalio.ric.roi.POIManager;
import edu.garsalio.ric.roi.POISpecialManager;
import edu.garsalio.ric.roi.POIUser;
import edu.garsalio.ric.roi.ROI;
import edu.garsalio.ric.roi.ROIManager;
import edu.garsalio.ric.roi.ROIManagerUser;
import edu.garsalio.ric.utilities.DisplayNumberFormatter;
import edu.garsalio.ric.utilities.JOptionPaneFocusable;
import edu.garsalio.ric.utilities.JOptionPaneUser;
import edu.garsalio.ric.utilities.MultiLineDialogPanel;
import edu.garsalio.ric.volume.Coordinate;
import edu.garsalio.ric.volume.ImageStatsUser;
import edu.garsalio.ric.volume.Volume;
import edu.garsalio.ric.volume.VolumeListener;
import edu.garsalio.ric.volume.VolumeUser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public abstract class BasicViewer extends JPanel implements MangoSliceViewer, ROIManagerUser, ImageStatsUser, POIUser, LOIShapeUser, VolumeUser, VolumeListener {
    private MangoToolBox toolBox;
    private MangoExecutive mango;
    protected Volume volume;
    protected ScreenVolume screenVol;
    protected ScreenSlice mainImage;
    protected ScreenSlice lowerImageLeft;
    protected ScreenSlice lowerImageRight;
    protected ScreenSlice axialImage;
    protected ScreenSlice coronalImage;
    protected ScreenSlice sagittalImage;
    protected ROIManager roiManager;
    protected LOIManager loiManagerAxial, loiManagerCoronal, loiManagerSagittal;
    protected POIManager poiManager;
    protected LOISpecialManager loiManagerAxialP, loiManagerCoronalP, loiManagerSagittalP;
    protected POISpecialManager poiManagerSpecial;
    protected OverlayManager overlayManager;
    protected Crosssection crosssection;
    protected Timeseries timeseries;
    protected ROICounts roiCounts;
    protected LOIOrthogonal rulerShape;
    protected LOIOrthogonal angleShape;
    
    private boolean isEditingDisabled;
    private boolean isSynced;

    //For sharing a single formatter across viewers.
    public static final DisplayNumberFormatter formatter = new DisplayNumberFormatter();
    
    public void roiSelectionHasChanged(){
    	// The work is posted to the Swing event thread. Slices and the frame menu are refreshed
    	// before ROI slices are rebuilt and repainted.
    	Runnable runner = new Runnable() {
            public void run(){
                if (timeseries.getParentFrame() != null)
                    ((TimeseriesDialog)timeseries.getParentFrame()).selectionChanged();
                updateScreenSlices();
                updateFrameMenu();
                updateROISlices();
                paintAllSlices();
            }
        };
        SwingUtilities.invokeLater(runner);
    }
    
    public void roiHasChanged(final ROI aROI, String message) {
        Runnable runner = new Runnable() {
            @Override
            public void run(){
                updateScreenSlices();
                updateFrameMenu();
                updateROISlices();
                paintAllSlices();
                // ROIs are reset after painting. The timeseries dialog is notified only while it
                // is open, meaning it has a parent frame.
                roiManager.resetROIs();
                if (timeseries.getParentFrame() != null)
                    ((TimeseriesDialog)timeseries.getParentFrame()).roiChanged(aROI);
                
                // The counts window is refreshed only when it exists and is visible.
                if (roiCounts != null && roiCounts.isVisible()) {
                    roiCounts.updateCounts();
                }
            }
        };
        SwingUtilities.invokeLater(runner);
    }

    public void shapeSelectionChanged() {
        // Open dialogs are detected by a non-null parent frame and are updated only in that case.
        if (crosssection.getParentFrame() != null)
            crosssection.shapeSelectionChanged();
        if (timeseries.getParentFrame() != null)
            ((TimeseriesDialog)timeseries.getParentFrame()).selectionChanged();
    }

    public void shapeChangingStopped(LOIShape aShape) {
    }

    public void shapeChanged(LOIShape aShape) {
        if (crosssection.getParentFrame() != null)
            crosssection.shapeChanged(aShape);
        if (timeseries.getParentFrame() != null)
            ((TimeseriesDialog)timeseries.getParentFrame()).roiChanged(aShape);
    }

    public void shapeAdded(LOIShape aShape){
        if (roiCounts != null && roiCounts.isVisible()) {
            roiCounts.updateCounts();
        }
    }

    public void shapeDeleted(LOIShape aShape){
        if (roiCounts != null && roiCounts.isVisible()) {
            roiCounts.updateCounts();
        }
    }

    protected void initializePOIManager(){
        poiManager = new POIManager(volume.getXDim(), volume.getYDim(), volume.getZDim(),
                    volume.getXSize(), volume.getYSize(), volume.getZSize(), this);
        poiManagerSpecial = new POISpecialManager(volume.getXDim(), volume.getYDim(), volume.getZDim(),
                            this);
        axialImage.setPOIManager(poiManager, poiManagerSpecial);
        coronalImage.setPOIManager(poiManager, poiManagerSpecial);
        sagittalImage.setPOIManager(poiManager, poiManagerSpecial);
    }

    protected void initializeLOIManagers() {
        // Each LOI manager is sized by the dimension it slices through (axial Z, coronal Y,
        // sagittal X), with direction codes 0, 1 and 2.
        loiManagerAxial = new LOIManager(volume.getZDim(), 0, this);
        loiManagerCoronal = new LOIManager(volume.getYDim(), 1, this);
        loiManagerSagittal = new LOIManager(volume.getXDim(), 2, this);

        // Each view receives its own manager first and the other two in rotating order.
        axialImage.setLOIManager(loiManagerAxial, loiManagerCoronal, loiManagerSagittal);
        coronalImage.setLOIManager(loiManagerCoronal, loiManagerSagittal, loiManagerAxial);
        sagittalImage.setLOIManager(loiManagerSagittal, loiManagerAxial, loiManagerCoronal);
        loiManagerAxialP = new LOISpecialManager(volume.getZDim(), 0);
        loiManagerCoronalP = new LOISpecialManager(volume.getYDim(), 1);
        loiManagerSagittalP = new LOISpecialManager(volume.getXDim(), 2);
        axialImage.setLOISpecialManager(loiManagerAxialP);
        coronalImage.setLOISpecialManager(loiManagerCoronalP);
        sagittalImage.setLOISpecialManager(loiManagerSagittalP);
    }

    public void toggleSliceViews(boolean ccw) {
        if (isNavigationDisabled())
            return;

        // Active polylines are cleared before the views change roles.
        mango.clearActivePolylines();
        
        // Crosshair visibility belongs to the screen position, not to the slice object. The flags
        // are read before the swap and reapplied to whichever slice lands in each position.
        boolean mainShow  = mainImage.getShowCrosshairs();
        boolean leftShow  = lowerImageLeft.getShowCrosshairs();
        boolean rightShow = lowerImageRight.getShowCrosshairs();
        
        // Clockwise: the lower-left slice becomes main, lower-right moves to lower-left, and the
        // old main goes to lower-right. Counter-clockwise runs the opposite way.
        if (!ccw) {
            ScreenSlice tempScreenSlice = mainImage;
            mainImage = lowerImageLeft;
            lowerImageLeft = lowerImageRight;
            lowerImageRight = tempScreenSlice;
            mainImage.setShowCrosshairs(mainShow);
            lowerImageLeft.setShowCrosshairs(leftShow);
            lowerImageRight.setShowCrosshairs(rightShow);
        } else {
            ScreenSlice tempScreenSlice = lowerImageLeft;
            lowerImageLeft = mainImage;
            mainImage = lowerImageRight;
            lowerImageRight = tempScreenSlice;
            mainImage.setShowCrosshairs(mainShow);
            lowerImageLeft.setShowCrosshairs(leftShow);
            lowerImageRight.setShowCrosshairs(rightShow);
        }
        
        // Each slice is told its new position, since the field swap alone does not change the
        // slices themselves.
        mainImage.setMainImageState(true, false, false);
        lowerImageLeft.setMainImageState(false, true, false);
        lowerImageRight.setMainImageState(false, false, true);
        
        // The ruler and angle tools are tied to the main view's direction, so they must follow the
        // new main slice.
        if (isShowingRuler())
            rulerShape.setSliceDirection(getMainSliceDirection());
        
        if (isShowingAngle())
            angleShape.setSliceDirection(getMainSliceDirection());
        
        toolBox.updateMouseLabelOutOfBounds();
        // Transforms are recalculated before the slices are updated and painted, because those
        // steps use the new layout.
        calculateScreenSliceTransforms();
        updateScreenSlices();
        updateROISlices();
        crosssection.shapeSelectionChanged();
        updateSurfaceShapeVisibility();
        paintAllSlices();
    }

    /**
     * Default no-op. Subclasses that show a surface can override it.
     */
    public void updateSurfaceShapeVisibility() {}

    public void clearPolyLine() {
        if (!isEditingDisabled()) {
            mainImage.clearPolyLine();
            mainImage.repaintInternal();
        }
    }

    public int getAxialSliceNumber() {
        return axialImage.getCurrentSlice();
    }

    public int getCoronalSliceNumber() {
        return coronalImage.getCurrentSlice();
    }

    public int getSagittalSliceNumber() {
        return sagittalImage.getCurrentSlice();
    }

    public void moveToCenter() {
        // Integer division picks the middle index; a dimension of 91 gives 45. The coordinate is
        // treated as an index.
        setCurrentCoordinate(new Coordinate(volume.getXDim()/2, volume.getYDim()/2, volume.getZDim()/2), true, -1);
    }

    public void moveToOrigin() {
        setCurrentCoordinate(getOrigin(), true, -1);
    }
    
    public ROI[] getAllUsedROIs() {
        return roiManager.getAllUsedROIs();
    }

    public void setCurrentCoordinate(Coordinate coor, int labelType){
        setCurrentCoordinate(coor, false, labelType);
    }

    public void setCurrentCoordinate(Coordinate coor) {
        setCurrentCoordinate(coor, false, -1);
    }

    /**
     * Label type 0 forces the index path.
     */
    public void setCurrentIndex(Coordinate coor) {
        setCurrentCoordinate(coor, true, 0);
    }

    public void setCurrentCoordinate(Coordinate coor, boolean indexOnly, int labelType) {
        // Returns silently until all three orthogonal views exist, and whenever navigation is
        // disabled.
        if (coor == null || axialImage == null || coronalImage == null || sagittalImage == null)
            return;
        if (isNavigationDisabled())
            return;

        try {
            //-1 means use the toolbox's current coordinate type
            if (labelType == -1) {
                labelType = toolBox.getCoordinateType();
            }
            //label type 0 is an index; otherwise the coordinate is scaled by voxel size relative to the image origin
            if (labelType == 0 || indexOnly){ 
                // Axial slices follow z, coronal slices y and sagittal slices x. Values are
                // rounded to the nearest index rather than truncated.
                boolean axi = axialImage.setCurrentSlice((int)Math.round(coor.zDbl));
                boolean cor = coronalImage.setCurrentSlice((int)Math.round(coor.yDbl));
                boolean sag = sagittalImage.setCurrentSlice((int)Math.round(coor.xDbl));

                // Each crosshair is moved only when the two other views accepted their slice,
                // since setCurrentSlice reports success as a boolean. A view that refused its
                // slice leaves the matching crosshair where it was.
                if (cor && sag)
                    axialImage.setCrosshairPosition((int)Math.round(coor.xDbl), (int)Math.round(coor.yDbl));
                if (axi && sag)
                    coronalImage.setCrosshairPosition((int)Math.round(coor.xDbl), (int)Math.round(coor.zDbl));
                if (axi && cor)
                    sagittalImage.setCrosshairPosition((int)Math.round(coor.yDbl), (int)Math.round(coor.zDbl));
            }
            else {
                Coordinate origin = screenVol.originImage;
    
                // World coordinates are converted to voxel indices about the image origin. Y and Z
                // are subtracted from the origin while X is added, so the Y and Z axes run
                // opposite to index order. Example: origin z index 45 and Z voxel size 2 give, for
                // z = 10, slice round(45 - 10/2) = 40. With the same numbers on X, x = 10 gives
                // round(10/2 + 45) = 50.
                boolean axi = axialImage.setCurrentSlice((int)Math.round(origin.zInt - (coor.zDbl / volume.getZSize())));
                boolean cor = coronalImage.setCurrentSlice((int)Math.round(origin.yInt - (coor.yDbl / volume.getYSize())));
                boolean sag = sagittalImage.setCurrentSlice((int)Math.round((coor.xDbl / volume.getXSize()) + origin.xInt));
    
                // Crosshair pairs are axial (x, y), coronal (x, z) and sagittal (y, z), using the
                // same origin-relative conversion as the slice numbers.
                if (cor && sag)
                    axialImage.setCrosshairPosition((int)Math.round((coor.xDbl / volume.getXSize()) + origin.xInt),
                            (int)Math.round(origin.yInt - (coor.yDbl / volume.getYSize())));
                if (axi && sag)
                    coronalImage.setCrosshairPosition((int)Math.round((coor.xDbl / volume.getXSize()) + origin.xInt),
                            (int)Math.round(origin.zInt - (coor.zDbl / volume.getZSize())));
                if (axi && cor)
                    sagittalImage.setCrosshairPosition((int)Math.round(origin.yInt - (coor.yDbl / volume.getYSize())),
                            (int)Math.round(origin.zInt - (coor.zDbl / volume.getZSize())));
            }
        }
        catch (Exception ex) {
            System.err.println("setCurrentCoordinate(): "+ ex.getMessage());
        }
    }

    /**
     * Get the overlay manager object associated with this viewer
     */
    public OverlayManager getOverlayManager() {
        return overlayManager;
    }

    public abstract boolean isTempImage();

    public int getSliceNumberInSliceDirection(){
        // The axis letter at index 2 picks the view whose current slice is returned. Any letter
        // other than X or Y falls back to axial.
        char sliceDir = volume.getOrientationString().charAt(2);
        int sliceNum = 0;
        if (sliceDir == 'X')
            sliceNum = sagittalImage.getCurrentSlice();
        else if (sliceDir == 'Y')
            sliceNum = coronalImage.getCurrentSlice();
        else
            sliceNum = axialImage.getCurrentSlice();
        return sliceNum;
    }

    public boolean sliceOrderingIsForwardOrientation(){
        //the slice axis is at index 2 of the orientation string, its sense at index 5
        char sliceDir = volume.getOrientationString().charAt(2);
        char sliceSense = volume.getOrientationString().charAt(5);
        if (sliceDir == 'X')
            return sliceSense == '+';
        else if (sliceDir == 'Y')
            return sliceSense == '-';
        else
            return sliceSense == '-';
    }

    public void removeOverlay(int overlayIndex) {
        removeOverlay(overlayManager.getOverlay(overlayIndex));
    }

    public void removeOverlay(ScreenVolume aOverlay) {
        if (aOverlay != null) {
            // Stop listening to the removed overlay's volume so it no longer sends change events
            // to this viewer.
            aOverlay.getVolume().removeListener(this);
            // The index has to be read before removal, since the overlay can no longer be looked
            // up afterwards.
            int overlayIndex = overlayManager.getIndex(aOverlay);
            overlayManager.removeOverlay(aOverlay);

            updateOverlays();
            updateOverlayState(overlayIndex);
            updateShowOverlay();
            toolBox.updateOverlayButton();
            toolBox.updateOverlayPopupMenu();
            toolBox.updateSlider();
            clearOverlayData();
            updateScreenSlices();
            updateSurface();
        }
    }

    public abstract void updateOverlayState(int overlayIndex);

    public boolean hasUndoLOI() {
        // True if any of the three directional managers has undo history.
        if (loiManagerAxial.hasUndo())
            return true;
        if (loiManagerCoronal.hasUndo())
            return true;
        if (loiManagerSagittal.hasUndo())
            return true;
        return false;
    }

    public boolean hasRedoLOI() {
        if (loiManagerAxial.hasRedo())
            return true;
        if (loiManagerCoronal.hasRedo())
            return true;
        if (loiManagerSagittal.hasRedo())
            return true;
        return false;
    }

    public boolean hasUndoROI() {
        return roiManager.hasUndo();
    }

    public boolean hasRedoROI() {
        return roiManager.hasRedo();
    }

    public boolean hasUndoPOI() {
        return poiManager.hasUndo();
    }

    public boolean hasRedoPOI() {
        return poiManager.hasRedo();
    }

    public boolean hasUndo() {
        return hasUndoPOI() || hasUndoLOI() || hasUndoROI();
    }

    public boolean hasRedo() {
        return hasRedoPOI() || hasRedoLOI() || hasRedoROI();
    }

    public boolean hasSelected() {
        return hasSelectedPOIs() || hasSelectedLOIs() || hasSelectedROIs();
    }

    public boolean hasSelectedROIs() {
        // In VOI mode any selected ROI counts. Otherwise a selection must lie in the main view's
        // current slice, and that slice must also be the manager's selected slice for its
        // direction.
        if (toolBox.isVOIMode() && roiManager.hasSelected()) {
            return true;
        }
        else if (!toolBox.isVOIMode() && hasSelectedROIInCurrentSlice() && 
                (roiManager.isSelectedSlice(mainImage.getCurrentSlice(), mainImage.getSliceDirection())))
            return true;

        return false;
    }

    public boolean hasSelectedROIInCurrentSlice(){
        int sliceStatsDirection = mainImage.getSliceDirection();
        int sliceStatsCurrentSlice = mainImage.getCurrentSlice();
        // Direction 0 (axial) fixes z, 1 (coronal) fixes y, and any other value is treated as
        // sagittal and fixes x. All ranges are inclusive and end at dimension - 1.
        if (sliceStatsDirection == 0)
            return roiManager.hasSelectedInRange(0, volume.getXDim()-1,
                                                 0, volume.getYDim()-1,
                                                 sliceStatsCurrentSlice,
                                                 sliceStatsCurrentSlice);
        else if (sliceStatsDirection == 1)
            return roiManager.hasSelectedInRange(0, volume.getXDim()-1,
                                                 sliceStatsCurrentSlice,
                                                 sliceStatsCurrentSlice,
                                                 0, volume.getZDim()-1);
        else //sagittal
            return roiManager.hasSelectedInRange(sliceStatsCurrentSlice,
                                                 sliceStatsCurrentSlice,
                                                 0, volume.getYDim()-1,
                                                 0, volume.getZDim()-1);
    }

    public boolean loiManagersHaveShapes() {
        return loiManagerAxial.hasShapes() ||
               loiManagerCoronal.hasShapes() ||
               loiManagerSagittal.hasShapes();
    }

    public void removeAllOverlays() {
        ScreenVolume[] allScreenVolumes = overlayManager.getAllOverlays();
        // Runs from the last overlay to the first, skipping empty slots and detaching the listener
        // before each removal.
        for (int ctr = allScreenVolumes.length - 1; ctr >= 0; ctr--) {
            if (allScreenVolumes[ctr] != null) {
                allScreenVolumes[ctr].getVolume().removeListener(this);
                overlayManager.removeOverlay(allScreenVolumes[ctr]);
            }
        }
        updateOverlays();
        // With no overlays left, the overlay state is reset from index 0.
        updateOverlayState(0);
        toolBox.updateOverlayButton();
        toolBox.updateOverlayPopupMenu();
        toolBox.updateSlider();
        clearOverlayData();
        updateScreenSlices();
        updateSurface();
    }

    public void doSelectAll() {
        selectAllPOIs();
        selectAllLOIs();
        selectAllROIs();
        repaint();
    }

    public void doDeselectAll() {
        deselectAllPOIs();
        deselectAllLOIs();
        deselectAllROIs();
        repaint();
    }

    public void deselectAllLOIs() {
        loiManagerAxial.deselectAll();
        loiManagerCoronal.deselectAll();
        loiManagerSagittal.deselectAll();
        shapeSelectionChanged();
        repaint();
    }

    public void selectAllROIs() {
        if (roiManager.hasROI()) {
            // The current slice in all three directions is recorded first, so that later
            // slice-mode checks match this selection.
            roiManager.setSelectedSlice(axialImage.getCurrentSlice(), 0);
            roiManager.setSelectedSlice(coronalImage.getCurrentSlice(), 1);
            roiManager.setSelectedSlice(sagittalImage.getCurrentSlice(), 2);
            
            if (toolBox.isVOIMode())
                roiManager.selectAll();
            else{
            	int sliceDirection = mainImage.getSliceDirection();
            	int currentSlice = mainImage.getCurrentSlice();
            	if (sliceDirection == 0)
            		roiManager.selectAllInRange(0, volume.getXDim()-1,
                                                0, volume.getYDim()-1,
                                                currentSlice,
                                                currentSlice);
            	else if (sliceDirection == 1)
            		roiManager.selectAllInRange(0, volume.getXDim()-1,
                                                currentSlice,
                                                currentSlice,
                                                0, volume.getZDim()-1);
            	else
            		roiManager.selectAllInRange(currentSlice,
                                                currentSlice,
                                                0, volume.getYDim()-1,
                                                0, volume.getZDim()-1);
            }

            updateROISlices();
            paintAllSlices();
        }
    }

	public void selectCoordinate() {
		if (volume != null) {
		    
		    Coordinate coor = getCurrentCoordinate();
		    MultiLineDialogPanel dialog = null;
		    if (volume.getNumTimepoints() > 1)
		        dialog = new MultiLineDialogPanel("Go To Coordinate", new String[]{"X", "Y", "Z", "Timepoint"}, true,
		                new String[]{formatter.format(coor.xDbl), formatter.format(coor.yDbl), formatter.format(coor.zDbl), ""+(getCurrentTimepoint()+1)}, 6);
		    else
		        dialog = new MultiLineDialogPanel("Go To Coordinate", new String[]{"X", "Y", "Z"}, true,
		                new String[]{formatter.format(coor.xDbl), formatter.format(coor.yDbl), formatter.format(coor.zDbl)}, 6);

	        JOptionPaneFocusable jopf = null;
	        boolean isApplet = mango.isApplet();
	        // Inside an applet the dialog is owned by the executive; otherwise it is owned by the
	        // viewer's frame.
	        if (isApplet)
	            jopf = new JOptionPaneFocusable((JOptionPaneUser)getMangoExecutive(), dialog, "Go To Coordinate", JOptionPane.DEFAULT_OPTION);
	        else
	            jopf = new JOptionPaneFocusable(getFrame(), dialog, "Go To Coordinate", JOptionPane.DEFAULT_OPTION);
            int selection = jopf.show();

	        if (selection == JOptionPane.OK_OPTION) {
	            String[] input = dialog.getResults();
	            if (input != null) {
	                try {
	                    // If parsing fails, the position stays unchanged, but the timepoint and
	                    // sync steps below still run. Since no label type is given, the toolbox's
	                    // current coordinate type decides how the numbers are read.
	                    setCurrentCoordinate(new Coordinate(Double.parseDouble(input[0]),
	                                             Double.parseDouble(input[1]),
	                                             Double.parseDouble(input[2])));
	                }
	                catch (Exception ex) {
	                    System.err.println("selectCoordinate(): " + ex.getMessage());
	                }

	                if (volume.getNumTimepoints() > 1) {
	                    int currentTimepoint = getCurrentTimepoint();
	                    try{
	                        currentTimepoint = Integer.parseInt(input[3]);
	                    }
	                    catch (Exception ex) {
	                        System.err.println("selectCoordinate(): " + ex.getMessage());
	                    }
	                    // The dialog shows 1-based timepoints. The entry is clamped to
	                    // 1..numTimepoints and then stored 0-based. For example, 0 becomes
	                    // timepoint 1 and is stored as 0.
	                    if (currentTimepoint < 1)
	                        currentTimepoint = 1;
	                    else if (currentTimepoint > volume.getNumTimepoints())
	                        currentTimepoint = volume.getNumTimepoints();
	                    setCurrentTimepoint(currentTimepoint-1);
	                }
	                //sync, if necessary
	                if (isSynced())
	                    sync(this, getCurrentCoordinate(), toolBox.getCoordinateType());
	            }
	        }
	        updateSurface();
		}
	}

    public int getCurrentTimepoint() {
        return volume.getCurrentTimepoint();
    }
    
    /**
     * Default no-op; viewers that support syncing override it.
     */
    public void sync(MangoSliceViewer viewer, Coordinate coor, int labelType) {}

    public void deleteLOIPoint(){
        if (!isEditingDisabled())
            mainImage.deleteLOIPoint();
    }

    public void doClear() {
        // Clipboards and undo history are reset before anything is cleared. Each kind of shape is
        // cleared only when something of that kind is selected.
        resetAllClipboardsUndo();
        if (hasSelectedPOIs())
            doClearPOI();
        if (hasSelectedLOIs())
            doClearLOI();
        if (hasSelectedROIs())
            doClearROI();
        repaint();
    }

    public void doClearROI() {
        // Nothing is cleared while editing is disabled.
        if (!isEditingDisabled()) {
            if (toolBox.isVOIMode())
                roiManager.clearROI();
            else {
                int sliceDirection = mainImage.getSliceDirection();
                int zMin = 0;
                int yMin = 0;
                int xMin = 0;
                int xMax = volume.getXDim();
                int yMax = volume.getYDim();
                int zMax = volume.getZDim();
                // In slice mode the range is collapsed to the selected slice of the main view's
                // direction. In VOI mode the whole ROI is cleared instead.
                if (sliceDirection == 0)
                    zMin = zMax = roiManager.getSelectedSlice(sliceDirection);
                else if (sliceDirection == 1)
                    yMin = yMax = roiManager.getSelectedSlice(sliceDirection);
                else if (sliceDirection == 2)
                    xMin = xMax = roiManager.getSelectedSlice(sliceDirection);
                roiManager.clearROI(xMin, xMax,
                                      yMin, yMax,
                                      zMin, zMax);
            }
        }
    }
}
