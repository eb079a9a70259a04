package edu.garsalio.ric.mango;
import edu.garsalio.ric.roi.LOIManager;
import edu.garsalio.ric.roi.LOIShapeUser;
import edu.garsalio.ric.roi.POIManager;
import edu.garsalio.ric.roi.POIUser;
import edu.garsalio.ric.roi.ROIManager;
import edu.garsalio.ric.roi.ROIManagerUser;
import edu.garsalio.ric.utilities.DisplayNumberFormatter;
import edu.garsalio.ric.utilities.JOptionPaneFocusable;
import edu.garsalio.ric.utilities.JOptionPaneUser;
import edu.garsalio.ric.utilities.MultiLineDialogPanel;
import edu.garsalio.ric.volume.Coordinate;
import edu.garsalio.ric.volume.ImageOperationTreeNode;
import edu.garsalio.ric.volume.ImageStatsUser;
import edu.garsalio.ric.volume.Volume;
import edu.garsalio.ric.volume.VolumeListener;
import edu.garsalio.ric.volume.VolumeUser;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * The medical image viewer's main panel where the image is displayed. Image
 * painting, ROI handling and anything needing direct access to the volume is
 * done here.
 */
public abstract class BasicViewer extends JPanel implements MangoSliceViewer,
        ROIManagerUser, ImageStatsUser, POIUser, LOIShapeUser, VolumeUser,
        VolumeListener, CoordinateConverter {

    /** The tool box panel that contains the toolbar, slider, statusbar, etc. */
    private MangoToolBox toolBox;

    /** The class that runs Mango. */
    private MangoExecutive mango;

    /** The volume. */
    protected Volume volume;

    /**
     * Object that stores information about the volume being displayed.
     */
    protected ScreenVolume screenVol;

    /** Object that stores information on the current main image. */
    protected ScreenSlice mainImage;

    /** Object that stores information on the current axial slice. */
    protected ScreenSlice axialImage;

    /** Object that stores information on the current coronal slice. */
    protected ScreenSlice coronalImage;

    /** Object that stores information on the current sagittal slice. */
    protected ScreenSlice sagittalImage;

    /** Objects that stores information on the ROI (slices and volumes). */
    protected ROIManager roiManager;

    /** Objects that store information on the LOI for each direction. */
    protected LOIManager loiManagerAxial, loiManagerCoronal, loiManagerSagittal;

    /** Object that stores information on the POI. */
    protected POIManager poiManager;

    /** Object that stores information on the overlays. */
    protected OverlayManager overlayManager;

    /** The manual image transformation dialog if it's currently visible. */
    protected AddEditTransformPanel transformManualPanel;

    /**
     * Set to true if editing is disabled (that is, drawing shapes,
     * transforming, flipping, etc).
     */
    private boolean isEditingDisabled = false;

    /** Set to true if syncing is enabled. */
    private boolean isSynced = false;

    /** Used to "round" the values when displaying them to the user. */
    public static final DisplayNumberFormatter formatter = new DisplayNumberFormatter();

    /**
     * Determines if the slices as viewed in axial view are in forward order
     * (used when painting), based on the slice direction and sense of the
     * volume's orientation string.
     */
    public boolean sliceOrderingIsForwardOrientation() {
        // figure out which direction to increment the slices
        char sliceDir = volume.getOrientationString().charAt(2);
        // Indexes 2 and 5 are read, so the orientation string must have at least six characters.
        // Index 2 holds the slice axis and index 5 holds its sense.
        char sliceSense = volume.getOrientationString().charAt(5);
        // Sagittal stacks count as forward when their sense is '+'. Coronal and axial stacks count
        // as forward when it is '-'. Any axis letter other than 'X' or 'Y' is treated as axial.
        if (sliceDir == 'X') { // sagittal slices
            return (sliceSense == '+');
        } else if (sliceDir == 'Y') { // coronal slices
            return (sliceSense == '-');
        } else { // axial slices
            return (sliceSense == '-');
        }
    }

    /**
     * Removes the last loaded overlay (the overlay on top of others).
     */
    public void removeTopOverlay() {
        // With an empty stack the index is -1, and nothing is removed.
        int index = overlayManager.getNumInStack() - 1;
        if (index >= 0) {
            removeOverlay(index);
        }
    }

    /**
     * Removes the nth overlay (0 = bottom overlay).
     *
     * @param overlayIndex
     *            The overlay to remove where 0 is the bottom overlay.
     */
    public void removeOverlay(int overlayIndex) {
        removeOverlay(overlayManager.getOverlay(overlayIndex));
    }

    /**
     * Removes the given overlay.
     *
     * @param aOverlay
     *            The overlay to remove.
     */
    public void removeOverlay(ScreenVolume aOverlay) {
        // A null overlay is ignored, so no listener, manager or toolbox state is touched.
        if (aOverlay != null) {
            // The overlay's volume is detached first, so it stops sending change events to this
            // viewer once it is gone.
            aOverlay.getVolume().removeListener(this);
            // The index is read before removal, so updateOverlayState receives the position the
            // overlay held in the stack.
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

    /**
     * Updates the overlay state after an overlay was removed.
     *
     * @param index
     *            The overlay to change state for at index.
     */
    public abstract void updateOverlayState(int index);

    /**
     * Tells if there is an undoable LOI operation. Examines all three
     * directions in the LOI.
     *
     * @return If there is something to undo.
     */
    public boolean hasUndoLOI() {
        // Returns at the first direction that has an undo step. The order of the checks does not
        // change the result.
        if (loiManagerAxial.hasUndo()) {
            return true;
        }

        if (loiManagerCoronal.hasUndo()) {
            return true;
        }

        if (loiManagerSagittal.hasUndo()) {
            return true;
        }

        return false;
    }

    /**
     * Tells if there is a redoable LOI operation. Examines all three
     * directions in the LOI.
     *
     * @return If there is something to redo.
     */
    public boolean hasRedoLOI() {
        if (loiManagerAxial.hasRedo()) {
            return true;
        }

        if (loiManagerCoronal.hasRedo()) {
            return true;
        }

        if (loiManagerSagittal.hasRedo()) {
            return true;
        }

        return false;
    }

    /**
     * Tells if there is an undoable ROI operation.
     *
     * @return If there is something to undo.
     */
    public boolean hasUndoROI() {
        return roiManager.hasUndo();
    }

    /**
     * Tells if there is a redoable ROI operation.
     *
     * @return If there is something to redo.
     */
    public boolean hasRedoROI() {
        return roiManager.hasRedo();
    }

    /**
     * Tells if there is an undoable POI operation.
     *
     * @return If there is something to undo.
     */
    public boolean hasUndoPOI() {
        return poiManager.hasUndo();
    }

    /**
     * Tells if there is a redoable POI operation.
     *
     * @return If there is something to redo.
     */
    public boolean hasRedoPOI() {
        return poiManager.hasRedo();
    }

    /**
     * Tells if there is an undoable operation (in LOI, POI or ROI).
     *
     * @return If there is something to undo.
     */
    public boolean hasUndo() {
        // Short-circuits, so later managers are not queried once one reports an undo step.
        return (hasUndoPOI() || hasUndoLOI() || hasUndoROI());
    }

    /**
     * Tells if there is a redoable operation (in LOI, POI or ROI).
     *
     * @return If there is something to redo.
     */
    public boolean hasRedo() {
        return (hasRedoPOI() || hasRedoLOI() || hasRedoROI());
    }

    /**
     * Tells if any POI, LOI points or ROI are selected.
     *
     * @return If any interest items are selected.
     */
    public boolean hasSelected() {
        // if any POI, LOI or ROI shape is selected
        return (hasSelectedPOIs() || hasSelectedLOIs() || hasSelectedROIs());
    }

    /**
     * Tells if any ROI is selected.
     *
     * @return If any ROIs are selected.
     */
    public boolean hasSelectedROIs() {
        // if there are selected ROI in volume of interest mode, return true
        if (toolBox.isVOIMode() && roiManager.hasSelected()) {
            // In volume mode any selected ROI counts, whichever slice is on screen.
            return true;
        }

        // if there are selected ROI in slice of interest mode, and the
        // current slice of the main screen is the selected slice, return true
        if (!toolBox.isVOIMode()
                && hasSelectedROIInCurrentSlice()
                && roiManager
                .isSelectedSlice(mainImage.getCurrentSlice(),
                        mainImage.getSliceDirection())) {
            // In slice mode a selection counts only if two things hold: it lies in the main view's
            // current slice, and that slice is also the manager's selected slice for the same
            // direction.
            return true;
        }

        return false;
    }

    /**
     * Tells if there are selected ROIs in the current slice.
     *
     * @return If there are selected ROIs in the current slice.
     */
    public boolean hasSelectedROIInCurrentSlice() {
        // slice direction: 0 = axial, 1 = coronal, otherwise sagittal
        int sliceStatsDirection = mainImage.getSliceDirection();
        // Ranges are inclusive. Each free axis spans 0 to dim-1, and the slice axis is pinned to
        // one index. For a 256x256x128 volume viewed axially at slice 40, the range is x 0..255, y
        // 0..255, z 40..40.
        int sliceStatsCurrentSlice = mainImage.getCurrentSlice();
        if (sliceStatsDirection == 0) {
            return roiManager.hasSelectedInRange(0, volume.getXDim() - 1, 0,
                    volume.getYDim() - 1, sliceStatsCurrentSlice,
                    sliceStatsCurrentSlice);
        } else if (sliceStatsDirection == 1) {
            // Direction 1 pins y to the current slice.
            return roiManager.hasSelectedInRange(0, volume.getXDim() - 1,
                    sliceStatsCurrentSlice, sliceStatsCurrentSlice, 0,
                    volume.getZDim() - 1);
        } else {
            // Any direction other than 0 or 1 pins x to the current slice.
            return roiManager.hasSelectedInRange(sliceStatsCurrentSlice,
                    sliceStatsCurrentSlice, 0, volume.getYDim() - 1, 0,
                    volume.getZDim() - 1);
        }
    }

    /**
     * Tells if there are any LOI shapes in any slice of any view direction.
     *
     * @return If there are any LOI shapes.
     */
    public boolean loiManagersHaveShapes() {
        return (loiManagerAxial.hasShapes() || loiManagerCoronal.hasShapes() || loiManagerSagittal
                .hasShapes());
    }

    /**
     * Removes all overlays.
     */
    public void removeAllOverlays() {
        ScreenVolume[] allScreenVolumes = overlayManager.getAllOverlays();
        // Walks from the last index down, so overlays leave the stack from the top first. Null
        // entries are skipped.
        for (int ctr = allScreenVolumes.length - 1; ctr >= 0; ctr--) {
            if (allScreenVolumes[ctr] != null) {
                allScreenVolumes[ctr].getVolume().removeListener(this);
                overlayManager.removeOverlay(allScreenVolumes[ctr]);
            }
        }
        updateOverlays();
        // With every overlay gone, the state update starts from index 0.
        updateOverlayState(0);
        toolBox.updateOverlayButton();
        toolBox.updateOverlayPopupMenu();
        toolBox.updateSlider();
        clearOverlayData();
        updateScreenSlices();
        updateSurface();
    }

    /**
     * Selects all the ROIs, POIs, and LOIs.
     */
    public void doSelectAll() {
        selectAllPOIs();
        selectAllLOIs();
        selectAllROIs();

        repaint();
    }

    /**
     * Deselects all the ROIs, POIs, and LOIs.
     */
    public void doDeselectAll() {
        deselectAllPOIs();
        deselectAllLOIs();
        deselectAllROIs();

        repaint();
    }

    /**
     * Deselects all LOI shapes.
     */
    public void deselectAllLOIs() {
        // deselect all in each direction, then notify of the selection change
        loiManagerAxial.deselectAll();
        loiManagerCoronal.deselectAll();
        loiManagerSagittal.deselectAll();

        // Listeners are notified once, after all three directions are cleared, rather than once
        // per direction.
        shapeSelectionChanged();

        repaint();
    }

    /**
     * Selects all ROIs. Depending on whether slices or volumes mode is active,
     * only the ROIs in the selected slice (in slices mode) or the entire volume
     * (in volumes mode) will be selected.
     */
    public void selectAllROIs() {
        // Without any ROI, nothing is selected or repainted.
        if (roiManager.hasROI()) {
            // update currentslice to be the selectedslice
            // (direction 0 = axial, 1 = coronal, 2 = sagittal)
            roiManager.setSelectedSlice(axialImage.getCurrentSlice(), 0);
            // All three selected slices are set to the slices now shown. Later slice-mode checks
            // such as isSelectedSlice, and the bounds in doClearROI, then match the screen.
            roiManager.setSelectedSlice(coronalImage.getCurrentSlice(), 1);
            roiManager.setSelectedSlice(sagittalImage.getCurrentSlice(), 2);

            if (toolBox.isVOIMode()) {
                roiManager.selectAll();
            } else {
                // Slice mode selects only within the main view's current slice, using the same
                // inclusive ranges as hasSelectedROIInCurrentSlice.
                int sliceDirection = mainImage.getSliceDirection();
                int currentSlice = mainImage.getCurrentSlice();
                if (sliceDirection == 0) {
                    roiManager.selectAllInRange(0, volume.getXDim() - 1, 0,
                            volume.getYDim() - 1, currentSlice, currentSlice);
                } else if (sliceDirection == 1) {
                    roiManager.selectAllInRange(0, volume.getXDim() - 1,
                            currentSlice, currentSlice, 0, volume.getZDim() - 1);
                } else {
                    roiManager.selectAllInRange(currentSlice, currentSlice, 0,
                            volume.getYDim() - 1, 0, volume.getZDim() - 1);
                }
            }

            // ROI slices are rebuilt before painting, so the new selection is what gets drawn.
            updateROISlices();
            paintAllSlices();
        }
    }

    /**
     * Asks the user for a coordinate and jumps to it in each of the viewers.
     */
    public void selectCoordinate() {
        if (volume != null) {
            Coordinate coor = getCurrentCoordinate();
            MultiLineDialogPanel dialog = null;

            // if there is more than one timepoint, show selection for timepoint
            boolean showTimepointSelection = getCurrentScreenVol().getVolume()
                    .getNumTimepoints() > 1;
            // The timepoint field is shown one-based, as the current zero-based timepoint plus 1.
            if (showTimepointSelection) {
                dialog = new MultiLineDialogPanel(
                        "Go To Coordinate",
                        new String[] { "X", "Y", "Z", "Timepoint" },
                        true,
                        new String[] { formatter.format(coor.xDbl),
                                formatter.format(coor.yDbl),
                                formatter.format(coor.zDbl),
                                ""
                                        + (getCurrentScreenVol().getVolume()
                                                .getCurrentTimepoint() + 1) },
                        6);
            } else {
                dialog = new MultiLineDialogPanel("Go To Coordinate",
                        new String[] { "X", "Y", "Z" }, true, new String[] {
                                formatter.format(coor.xDbl),
                                formatter.format(coor.yDbl),
                                formatter.format(coor.zDbl) }, 6);
            }
            JOptionPaneFocusable jopf = null;
            boolean isApplet = mango.isApplet();
            // -1 is the default option type
            if (isApplet) {
                // In applet mode the executive owns the dialog; otherwise the frame does.
                jopf = new JOptionPaneFocusable((JOptionPaneUser)getMangoExecutive(), dialog,"Go To Coordinate", -1);
            } else {
                jopf =  new JOptionPaneFocusable(getFrame(), dialog,
                            "Go To Coordinate", -1);
            }
            
            int selection = jopf.show();
            
            
            // Only option 0 applies the input. Any other choice leaves the position unchanged,
            // though the surface is still refreshed below.
            if (selection == 0) {
                String[] input = dialog.getResults();
                if (input != null) {
                    try {
                        // A malformed X, Y or Z is logged and the coordinate stays as it was. The
                        // timepoint is still processed afterwards.
                        setCurrentCoordinate(new Coordinate(Double
                                .parseDouble(input[0]), Double
                                .parseDouble(input[1]), Double
                                .parseDouble(input[2])));
                    } catch (Exception ex) {
                        System.err.println("selectCoordinate(): "
                                + ex.getMessage());
                    }
                    // get timepoint
                    if (showTimepointSelection) {
                        int currentTimepoint = getCurrentTimepoint();
                        try {
                            // get the timepoint the user input
                            currentTimepoint = Integer.parseInt(input[3]);
                        } catch (Exception ex) {
                            System.err.println("selectCoordinate(): "
                                    + ex.getMessage());
                        }
                        // set timepoint to nearest valid value
                        if (currentTimepoint < 1) {
                            currentTimepoint = 1;
                        } else if (currentTimepoint > getCurrentScreenVol()
                                .getVolume().getNumTimepoints()) {
                            currentTimepoint = getCurrentScreenVol().getVolume()
                                    .getNumTimepoints();
                        }
                        // The input is clamped to 1..numTimepoints and converted to a zero-based
                        // index. With 10 timepoints, input 0 gives index 0 and input 15 gives
                        // index 9.
                        setCurrentTimepoint(currentTimepoint - 1,
                                getCurrentScreenVol().getVolume());
                    }
                    // Linked viewers receive the position only after both the coordinate and the
                    // timepoint are applied, in the toolbox's coordinate type.
                    if (isSynced()) {
                        sync(this, getCurrentCoordinate(), toolBox
                                .getCoordinateType());
                    }
                }
            }
            // Runs whether the dialog was confirmed or dismissed.
            updateSurface();
            updateSurfaceColorAtTimepoint();
        }
    }

    /**
     * Gets the timepoint that is currently displayed.
     *
     * @return The timepoint that is currently displayed.
     */
    public int getCurrentTimepoint() {
        return volume.getCurrentTimepoint();
    }

    /**
     * If syncing is enabled, loads the given coordinate in the linked images.
     * Does nothing here.
     *
     * @param viewer
     *            The viewer to sync with.
     * @param coor
     *            The coordinate to jump to.
     * @param labelType
     *            Orientation type to use (e.g., RAS, world coordinates).
     */
    public void sync(MangoSliceViewer viewer, Coordinate coor, int labelType) {
    }

    /**
     * Deletes a point from the LOI.
     */
    public void deleteLOIPoint() {
        if (!isEditingDisabled()) {
            mainImage.deleteLOIPoint();
        }
    }

    /**
     * Deletes the selected POIs, LOIs and ROIs.
     */
    public void doClear() {
        // Clipboard undo state is reset before anything is deleted.
        resetAllClipboardsUndo();
        // Each kind is cleared only when it has a selection, in the order POI, LOI, ROI.
        if (hasSelectedPOIs()) {
            doClearPOI();
        }
        if (hasSelectedLOIs()) {
            doClearLOI();
        }
        if (hasSelectedROIs()) {
            doClearROI();
        }

        repaint();
    }

    /**
     * Deletes ROI pixels in the selected slice, or the entire volume, depending
     * on the mode currently in use.
     */
    public void doClearROI() {
        // While editing is disabled, nothing is cleared.
        if (!isEditingDisabled()) {
            // clearing the voi
            if (toolBox.isVOIMode()) {
                roiManager.clearROI();
            }
            // clearing the sois
            else {
                int sliceDirection = mainImage.getSliceDirection();
                
                int zMin = 0, yMin = 0, xMin = 0, xMax = volume.getXDim(), yMax = volume
                .getYDim(),zMax = volume.getZDim();
                
                // slice direction: 0 = axial, 1 = coronal, 2 = sagittal
                if (sliceDirection == 0) {
                    // The pinned axis uses the manager's selected slice, such as the one set in
                    // selectAllROIs, not the main view's current slice. A direction outside 0..2
                    // leaves the whole volume range in place.
                    zMin = zMax = roiManager.getSelectedSlice(sliceDirection);
                } else if (sliceDirection == 1) {
                    yMin = yMax = roiManager.getSelectedSlice(sliceDirection);
                } else if (sliceDirection == 2) {
                    xMin = xMax = roiManager.getSelectedSlice(sliceDirection);
                } 
                roiManager.clearROI(xMin, xMax, yMin, yMax, zMin, zMax);
            }
        }
    }

    /**
     * Fills inside ROI in the slice.
     */
    public void doFillInsideROI() {
        try {
            int sliceDirection = mainImage.getSliceDirection();
            int sliceNum = mainImage.getCurrentSlice();

            // Bounds are inclusive. Only the axis of the main view's direction is pinned to its
            // current slice.
            int xMin = 0, xMax = volume.getXDim() - 1;
            int yMin = 0, yMax = volume.getYDim() - 1;
            int zMin = 0, zMax = volume.getZDim() - 1;

            // slice direction: 0 = axial, 1 = coronal, 2 = sagittal
            if (sliceDirection == 0) {
                zMax = zMin = sliceNum;
            } else if (sliceDirection == 1) {
                yMax = yMin = sliceNum;
            } else if (sliceDirection == 2) {
                xMax = xMin = sliceNum;
            }

            // create IOTN for operation

            StringBuffer operation = new StringBuffer("0");
            // The fill expression is the constant 0, evaluated against this volume alone.
            Volume[] openVolumesList = { volume };
            // makeReplacements receives the buffer itself, so the string is taken only after it
            // returns.
            double[] parsedValues = ImageOperationTreeNode
                    .makeReplacements(operation);
            ImageOperationTreeNode startNode = ImageOperationTreeNode
                    .makeOperationTree(operation.toString(), parsedValues,
                            openVolumesList);
            startNode.setOriginalOperation("(Inside ROI) 0");
            // The first flag after roiManager is true here, which fills inside the ROI.
            // doFillOutsideROI passes false there and is otherwise the same.
            volume.doOperation(startNode, xMin, xMax, yMin, yMax, zMin, zMax,
                    roiManager, true, true, false);

        } catch (Exception ex) {
            // Any failure, including while building the operation tree, is logged and reported in
            // a dialog. Nothing is rethrown.
            System.err.println("Error switching to work file!");
            System.err.println("doFillInsideROI(): " + ex.getMessage());
            showErrorDialog("Problem accessing work file!",
                    "Image Operation Failed");
        }
    }

    /**
     * Fills inside ROI in the entire volume.
     */
    public void doFillInsideVOI() {
        try {
            // create IOTN for operation

            StringBuffer operation = new StringBuffer("0");
            Volume[] openVolumesList = { volume };

            double[] parsedValues = ImageOperationTreeNode
                    .makeReplacements(operation);
            ImageOperationTreeNode startNode = ImageOperationTreeNode
                    .makeOperationTree(operation.toString(), parsedValues,
                            openVolumesList);
            startNode.setOriginalOperation("(Inside ROI) 0");
            // Covers every voxel, with each axis running inclusively from 0 to dim-1.
            volume.doOperation(startNode, 0, volume.getXDim() - 1, 0, volume
                    .getYDim() - 1, 0, volume.getZDim() - 1, roiManager, true,
                    true, false);
        } catch (Exception ex) {
            System.err.println("Error switching to work file!");
            System.err.println("doFillInsideVOI(): " + ex.getMessage());
            showErrorDialog("Problem accessing work file!",
                    "Image Operation Failed");
        }
    }

    /**
     * Fills outside ROI in the slice.
     */
    public void doFillOutsideROI() {
        try {
            int sliceDirection = mainImage.getSliceDirection();
            int sliceNum = mainImage.getCurrentSlice();

            int xMin = 0, xMax = volume.getXDim() - 1;
            int yMin = 0, yMax = volume.getYDim() - 1;
            int zMin = 0, zMax = volume.getZDim() - 1;

            // slice direction: 0 = axial, 1 = coronal, 2 = sagittal
            if (sliceDirection == 0) {
                zMax = zMin = sliceNum;
            } else if (sliceDirection == 1) {
                yMax = yMin = sliceNum;
            } else if (sliceDirection == 2) {
                xMax = xMin = sliceNum;
            }

            // create IOTN for operation

            StringBuffer operation = new StringBuffer("0");
            Volume[] openVolumesList = { volume };

            double[] parsedValues = ImageOperationTreeNode
                    .makeReplacements(operation);
            ImageOperationTreeNode startNode = ImageOperationTreeNode
                    .makeOperationTree(operation.toString(), parsedValues,
                            openVolumesList);
            startNode.setOriginalOperation("(Outside ROI) 0");
            // The false flag after roiManager selects the region outside the ROI.
            volume.doOperation(startNode, xMin, xMax, yMin, yMax, zMin, zMax,
                    roiManager, false, true, false);
        } catch (Exception ex) {
            System.err.println("Error switching to work file!");
            System.err.println("doFillOutsideROI(): " + ex.getMessage());
            showErrorDialog("Problem accessing work file!",
                    "Image Operation Failed");
        }
    }

    /**
     * Fills outside ROI in the entire volume.
     */
    public void doFillOutsideVOI() {
        try {
            // create IOTN for operation

            StringBuffer operation = new StringBuffer("0");
            Volume[] openVolumesList = { volume };

            double[] parsedValues = ImageOperationTreeNode
                    .makeReplacements(operation);
            ImageOperationTreeNode startNode = ImageOperationTreeNode
                    .makeOperationTree(operation.toString(), parsedValues,
                            openVolumesList);
            startNode.setOriginalOperation("(Outside ROI) 0");
            // Covers the whole volume inclusively, filling outside the ROI.
            volume.doOperation(startNode, 0, volume.getXDim() - 1, 0, volume
                    .getYDim() - 1, 0, volume.getZDim() - 1, roiManager, false,
                    true, false);
        } catch (Exception ex) {
            System.err.println("Error switching to work file!");
            System.err.println("doFillOutsideVOI(): " + ex.getMessage());
            showErrorDialog("Problem accessing work file!",
                    "Image Operation Failed");
        }
    }

    /**
     * Updates the displayed slices if the volume being displayed was changed
     * elsewhere. The updates must be thread-safe.
     *
     * @param aVolume
     *            The volume that was changed.
     * @param forceUpdate
     *            Force an update even if the volume hasn't changed.
     */
    public void volumeChanged(Volume aVolume, boolean forceUpdate) {
        // thread-safe update of screen slices
        Runnable runner = new Runnable() {
            // This runs later on the Swing event thread, so the image may have been closed in
            // between. isImageLoaded is checked at that point, not when the event arrived.
            public void run() {
                if (isImageLoaded()) {
                    // Without forceUpdate, slices are rebuilt only when the changed volume is a
                    // different object from this viewer's main volume.
                    if (forceUpdate || aVolume != volume) {
                        updateScreenSlices();
                    }
                }
            }
        };
        SwingUtilities.invokeLater(runner);
    }

    /**
     * Updates the manual transformation panel if it is currently visible. This
     * occurs if the transformation was changed elsewhere.
     */
    public void volumeTransformChanged(Volume aVolume) {
        if (transformManualPanel != null) {
            transformManualPanel.reconcileWithViewerTransformState();
        }
    }

    /**
     * Occurs when an in-place image operation has completed to reset the screen
     * volume's max/min.
     */
    public void volumeOperationCompleted(final boolean success,
            boolean dataScalesWereApplied, final String message) {
        // thread-safe update of GUI
        Runnable runner = new Runnable() {
            // The success, scale and message arguments are not used. Only the min/max is
            // recomputed, on the event thread.
            public void run() {
                if (isImageLoaded()) {
                    // reset data min/max
                    screenVol.getVolume().findMaxMin(screenVol);
                }
            }
        };
        SwingUtilities.invokeLater(runner);
    }

    /**
     * Flips the image along the given axis.
     *
     * @param flipType
     *            0 to flip left-right, 1 to flip anterior-posterior, any other
     *            value to flip superior-inferior.
     */
    public void flipAlongAxis(int flipType) {
        if (flipType == 0) {
            volume.flipLR();
        } else if (flipType == 1) {
            volume.flipAP();
        } else {
            volume.flipSI();
        }
        // The screen origin is re-read from the volume after the flip and before the slices are
        // rebuilt.
        screenVol.originImage = volume.getOrigin();
        updateScreenSlices();
        paintAllSlices();
    }

    /**
     * Flips the image along the given axis.
     *
     * @param aVolume
     *            The volume to flip.
     * @param flipType
     *            0 to flip left-right, 1 to flip anterior-posterior, any other
     *            value to flip superior-inferior.
     */
    public void flipAlongAxis(Volume aVolume, int flipType) {
        if (flipType == 0) {
            aVolume.flipLR();
        } else if (flipType == 1) {
            aVolume.flipAP();
        } else {
            aVolume.flipSI();
        }

        // This overload leaves screenVol.originImage as it was.
        updateScreenSlices();
        paintAllSlices();
    }

    /**
     * Asks the user for a new origin and sets it on the volume. The origin is
     * a pixel in the image that to a viewer typically indicates the center of
     * the brain, not the center of the image. By setting the origin, the image
     * is aligned in the world coordinate system.
     */
    public void editOrigin() {
        // The current position is offered to the dialog alongside the old origin.
        Coordinate coor = getCurrentCoordinate(screenVol, null, null, false,
                true);
        Coordinate oldImageOrigin = getCurrentCoordinate(screenVol,
                screenVol.originImage, null, false, true);
        Coordinate oldWorldOrigin = getCurrentCoordinate(screenVol,
                screenVol.originImage, null, false, true);

        EditOriginDialogPanel dialog = new EditOriginDialogPanel(isWorldMode(),
                new String[] { oldImageOrigin.xInt + "",
                        oldImageOrigin.yInt + "", oldImageOrigin.zInt + "" },
                new String[] { oldWorldOrigin.xInt + "",
                        oldWorldOrigin.yInt + "", oldWorldOrigin.zInt + "" },
                new String[] { formatter.format(coor.xDbl),
                        formatter.format(coor.yDbl), formatter.format(coor.zDbl) });

        boolean isApplet = mango.isApplet();
        JOptionPaneFocusable jopf = null;
        // -1 is the default option type
        if (isApplet) {
            jopf = new JOptionPaneFocusable((JOptionPaneUser) mango, dialog, "Edit Origin",
                    -1);
        } else {
            jopf =  new JOptionPaneFocusable(getFrame(), dialog, "Edit Origin",
                    -1);
        }

        int selection = jopf.show();
        if (selection == 0) {
            String[] input = dialog.getResult();
            if (input != null) {
                Coordinate result = null;
                try {
                    // If any field fails to parse, the whole input is dropped and the origin stays
                    // unchanged.
                    result = new Coordinate(Double.parseDouble(input[0]),
                            Double.parseDouble(input[1]), Double
                                    .parseDouble(input[2]));
                } catch (Exception ex) {
                    result = null;
                }
                if (result != null) {
                    // Unlike setOriginTo, updateOrigin is not called here.
                    volume.setOrigin(result);
                    screenVol.originImage.setValues(volume.getOrigin());
                }
            }
        }
    }

    /**
     * Sets the origin of the volume to the given coordinate.
     *
     * @param coor
     *            The coordinate to use.
     */
    public void setOriginTo(Coordinate coor) {
        // The screen origin is refreshed from the volume after it is set, and only then does
        // updateOrigin run.
        volume.setOrigin(coor);
        screenVol.originImage.setValues(volume.getOrigin());
        updateOrigin();
    }

    /**
     * Resets the max/min for the current screen volume.
     */
    public void updateImageRange() {
        getCurrentScreenVol().getVolume().findMaxMin(getCurrentScreenVol(),
                false);
    }
}
