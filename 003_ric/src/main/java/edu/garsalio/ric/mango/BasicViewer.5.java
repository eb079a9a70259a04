package edu.garsalio.ric.mango;
import edu.garsalio.ric.roi.LOIManager;
import edu.garsalio.ric.roi.LOIShape;
import edu.garsalio.ric.roi.LOIShapeUser;
import edu.garsalio.ric.roi.POI;
import edu.garsalio.ric.roi.POIManager;
import edu.garsalio.ric.roi.POIUser;
import edu.garsalio.ric.roi.ROIManager;
import edu.garsalio.ric.roi.ROIManagerUser;
import edu.garsalio.ric.utilities.DisplayNumberFormatter;
import edu.garsalio.ric.utilities.JOptionPaneFocusable;
import edu.garsalio.ric.utilities.JOptionPaneUser;
import edu.garsalio.ric.volume.Coordinate;
import edu.garsalio.ric.volume.ImageOperationTreeNode;
import edu.garsalio.ric.volume.ImageStatsUser;
import edu.garsalio.ric.volume.Volume;
import edu.garsalio.ric.volume.VolumeListener;
import edu.garsalio.ric.volume.VolumeUser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Base panel shared by the slice viewers. The listener callbacks that redraw hand their work to
 * the Swing event thread with invokeLater, so they may be called from any thread.
 * volumeTransformChanged is the exception and runs on the caller's thread.
 */
public abstract class BasicViewer extends JPanel implements MangoSliceViewer, ROIManagerUser, ImageStatsUser, POIUser, LOIShapeUser, VolumeUser, VolumeListener {
    private MangoToolBox toolBox;
    private MangoExecutive mango;
    
    protected Volume volume;
    protected ScreenVolume screenVol;

    protected ScreenSlice mainImage, axialImage, coronalImage, sagittalImage;

    protected ROIManager roiManager;
    protected LOIManager loiManagerAxial, loiManagerCoronal, loiManagerSagittal;
    protected POIManager poiManager; 
    protected OverlayManager overlayManager;
    
    protected AddEditTransformPanel transformManualPanel;
    
    public static final DisplayNumberFormatter formatter = new DisplayNumberFormatter();
    
    /**
    * sets all voxels inside the current ROI to 0 (uses current slice in current slice direction)
    *
    *
    */
    public void doFillInsideROI() {
        try {
            // Slice direction 0 pins z, 1 pins y and 2 pins x to the current slice. Any other
            // value leaves the whole volume as the range. For a 256x256x128 volume on axial slice
            // 40 the range is x 0..255, y 0..255, z 40..40.
            int sliceDirection = mainImage.getSliceDirection();
            int sliceNum = mainImage.getCurrentSlice();
            int zMin = 0, yMin = 0, xMin = 0;
            int xMax = volume.getXDim()-1;
            int yMax = volume.getYDim()-1;
            int zMax = volume.getZDim()-1;
            if(sliceDirection == 0) {
                zMin = zMax = sliceNum;
            }
            else if(sliceDirection == 1) {
                yMin = yMax = sliceNum;
            }
            else if(sliceDirection == 2) {
                xMin = xMax = sliceNum;
            }
            // The expression is the constant "0", so every chosen voxel becomes zero.
            StringBuffer operation = new StringBuffer("0");
            Volume [] openVolumesList = {volume};
            // makeReplacements is handed the buffer itself, and the tree is then built from the
            // buffer's text. It has to run before makeOperationTree.
            double [] parsedValues = ImageOperationTreeNode.makeReplacements(operation);
            ImageOperationTreeNode startNode = ImageOperationTreeNode.makeOperationTree(operation.toString(), parsedValues, openVolumesList);          
            startNode.setOriginalOperation("(Inside ROI) 0");
            // The ninth argument picks voxels inside (true) or outside (false) the ROI; the
            // outside variants pass the same other flags.
            volume.doOperation(startNode, xMin, xMax, yMin, yMax, zMin, zMax, roiManager, true, true, false);
        }
        catch(Exception ex) {
            System.err.println("Error switching to work file!");
            System.err.println("doFillInsideROI(): " + ex.getMessage());
            // Any exception, including one from building the tree, ends here with a dialog and is
            // not rethrown.
            showErrorDialog("Problem accessing work file!", "Image Operation Failed");
        }
    }

    /**
    * sets all voxels inside the current VOI to 0
    *
    *
    */
    public void doFillInsideVOI() {
        try {
            StringBuffer operation = new StringBuffer("0");
            Volume [] openVolumesList = {volume};
            double [] parsedValues = ImageOperationTreeNode.makeReplacements(operation);  
            ImageOperationTreeNode startNode = ImageOperationTreeNode.makeOperationTree(operation.toString(), parsedValues, openVolumesList);          
            startNode.setOriginalOperation("(Inside ROI) 0");
            // Same operation as doFillInsideROI, but the bounds cover every slice, so the whole
            // VOI is filled.
            volume.doOperation(startNode, 0, volume.getXDim()-1, 0, volume.getYDim()-1, 0, volume.getZDim()-1, roiManager, true, true, false);
        }
        catch(Exception ex) {
            System.err.println("Error switching to work file!");
            System.err.println("doFillInsideVOI(): " + ex.getMessage());
            showErrorDialog("Problem accessing work file!", "Image Operation Failed");
        }
    }

    /**
    * sets all voxels outside the current ROI to 0 (uses current slice in current slice direction)
    *
    *
    */
    public void doFillOutsideROI() {
        try {
            int sliceDirection = mainImage.getSliceDirection();
            int sliceNum = mainImage.getCurrentSlice();
            int zMin = 0, yMin = 0, xMin = 0;
            int xMax = volume.getXDim()-1;
            int yMax = volume.getYDim()-1;
            int zMax = volume.getZDim()-1;
            if(sliceDirection == 0) {
                zMin = zMax = sliceNum;
            }
            else if(sliceDirection == 1) {
                yMin = yMax = sliceNum;
            }
            else if(sliceDirection == 2) {
                xMin = xMax = sliceNum;
            }
            StringBuffer operation = new StringBuffer("0");
            Volume [] openVolumesList = {volume};
            double [] parsedValues = ImageOperationTreeNode.makeReplacements(operation);
            ImageOperationTreeNode startNode = ImageOperationTreeNode.makeOperationTree(operation.toString(), parsedValues, openVolumesList);          
            startNode.setOriginalOperation("(Outside ROI) 0");
            // false selects voxels outside the ROI, limited to the single slice computed above.
            volume.doOperation(startNode, xMin, xMax, yMin, yMax, zMin, zMax, roiManager, false, true, false);
        }
        catch(Exception ex) {
            System.err.println("Error switching to work file!");
            System.err.println("doFillOutsideROI(): " + ex.getMessage());
            showErrorDialog("Problem accessing work file!", "Image Operation Failed");
        }
    }
    
    /**
    * sets all voxels outside the current VOI to 0
    *
    *
    */
    public void doFillOutsideVOI() {
        try {
            StringBuffer operation = new StringBuffer("0");
            Volume [] openVolumesList = {volume};
            double [] parsedValues = ImageOperationTreeNode.makeReplacements(operation);  
            ImageOperationTreeNode startNode = ImageOperationTreeNode.makeOperationTree(operation.toString(), parsedValues, openVolumesList);          
            startNode.setOriginalOperation("(Outside ROI) 0");
            // Whole-volume bounds with false, so everything outside the VOI becomes zero.
            volume.doOperation(startNode, 0, volume.getXDim()-1, 0, volume.getYDim()-1, 0, volume.getZDim()-1, roiManager, false, true, false);
        }
        catch(Exception ex) {
            System.err.println("Error switching to work file!");
            System.err.println("doFillOutsideVOI(): " + ex.getMessage());
            showErrorDialog("Problem accessing work file!", "Image Operation Failed");
        }
    }
    
    
    
    /**
    * listens for changes to volume and updates the image panel accordingly
    *
    * @param aVolume The Volume that notified us of the change
    * @param forceUpdate If true then we should update the image panel regardless of whether the current volume is the one to announce change - used to update a change to an overlay volume
    */
    public void volumeChanged(final Volume aVolume, final boolean forceUpdate) {
        Runnable runner = new Runnable() {
            public void run() {
                // Both conditions are read when the runnable runs, not when the change was
                // announced. A redraw happens only if an image is loaded and either forceUpdate is
                // set or the notifying volume is not this viewer's own volume.
                if(isImageLoaded() && ((forceUpdate == true) || (aVolume != volume))) {
                   updateScreenSlices(); 
                }
            }
        };
        SwingUtilities.invokeLater(runner);
    }

    /**
    * listens for changes to volume's transform and updates the transform reconcile gui accordingly
    *
    * @param aVolume The Volume that notified us of the change
    */
    public void volumeTransformChanged(final Volume aVolume) {
        // The manual transform panel may not exist; without this check a transform change made
        // before it is created would throw.
        if(transformManualPanel != null) {
            transformManualPanel.reconcileWithViewerTransformState();
        }
    }
    
    /**
    * When an operation completed on the worker image the maxima/minima of the
    * screen volume's image need to be recalculated.
    * @param success boolean
    * @param dataScalesWereApplied boolean
    * @param message String
    */
    public void volumeOperationCompleted(boolean success, boolean dataScalesWereApplied, String message) {
        // The range is recalculated on the event thread, and skipped if no image is loaded by the
        // time it runs.
        Runnable runner = new Runnable() {
            public void run() {
                if(isImageLoaded()) {
                    screenVol.getVolume().findMaxMin(screenVol);
                }
            }
        };
        SwingUtilities.invokeLater(runner);        
    }
    
    /**
    * Flips initialized volume along axis specified.
    *
    * @param flipType 0 flips left/right, 1 flips anterior/posterior, anything else flips superior/inferior
    */
    public void flipAlongAxis(int flipType) {
        // 0 and 1 select left/right and anterior/posterior. Every other value, negatives included,
        // flips superior/inferior.
        if(flipType == 0) {
            volume.flipLR();
        }
        else if(flipType == 1) {
            volume.flipAP();
        }
        else {
            volume.flipSI();
        }
        // The origin is read back after the flip so the screen volume follows the flipped origin
        // before slices are rebuilt and painted.
        screenVol.originImage = volume.getOrigin();
        updateScreenSlices();
        paintAllSlices();
    }
    
    /**
    * Flips a volume along the specified axis.
    *
    * @param aVolume The volume to flip
    * @param flipType 0 flips left/right, 1 flips anterior/posterior, anything else flips superior/inferior
    */
    public void flipAlongAxis(Volume aVolume, int flipType) {
        if(flipType == 0) {
            aVolume.flipLR();
        }
        else if(flipType == 1) {
            aVolume.flipAP();
        }
        else {
            aVolume.flipSI();
        }
        // Unlike the single-argument form, this leaves screenVol.originImage as it was.
        updateScreenSlices();
        paintAllSlices();
    }
    
    public void editOrigin() {
        // coor is the current cursor position, shown in the dialog through the shared formatter.
        Coordinate coor = getCurrentCoordinate(screenVol, null, null, false, true);
        Coordinate oldImageOrigin = getCurrentCoordinate(screenVol, screenVol.originImage, null, false, true);
        Coordinate oldWorldOrigin = getCurrentCoordinate(screenVol, screenVol.originImage, null, false, true);
        EditOriginDialogPanel dialog = new EditOriginDialogPanel(isWorldMode(), new String[] { oldImageOrigin.xInt + "", oldImageOrigin.yInt + "", oldImageOrigin.zInt + "" }, new String[] { oldWorldOrigin.xInt + "", oldWorldOrigin.yInt + "", oldWorldOrigin.zInt + "" }, new String[] { formatter.format(coor.xDbl), formatter.format(coor.yDbl), formatter.format(coor.zDbl) });

        boolean isApplet = mango.isApplet();
        JOptionPaneFocusable jopf = null;
        // In an applet the dialog is parented to the executive, so mango must implement
        // JOptionPaneUser there. Otherwise it is parented to the enclosing frame.
        if(isApplet) {
            jopf = new JOptionPaneFocusable((JOptionPaneUser)mango, dialog, "Edit Origin", JOptionPane.DEFAULT_OPTION);
        }
        else {
            jopf = new JOptionPaneFocusable(getFrame(), dialog, "Edit Origin", JOptionPane.DEFAULT_OPTION);
        }

        int selection = jopf.show();

        if (selection == JOptionPane.OK_OPTION) {
            String[] input = dialog.getResult();

            // A null result, or any field that Double.parseDouble rejects such as non-numeric
            // text, leaves the origin unchanged and shows no message.
            if (input != null) {
                Coordinate result = null;
            
                try {
                    result = new Coordinate(Double.parseDouble(input[0]), Double.parseDouble(input[1]), Double.parseDouble(input[2]));
                } catch (Exception ex) {
                    result = null;
                }
            
                if (result != null) {
                    // The volume is set first and the screen origin copied from it, so both hold
                    // the value as the volume stored it.
                    volume.setOrigin(result);
                    screenVol.originImage.setValues(volume.getOrigin());
                }
            }
        }
    }
    
    public void setOriginTo(Coordinate coor) {
        // Same order as editOrigin. updateOrigin then points originImage at the volume's origin
        // again.
        volume.setOrigin(coor);
        screenVol.originImage.setValues(volume.getOrigin());
        updateOrigin();
    }
    
    /**
    * finds maximum and minimum values for the current ScreenVolume
    *
    */
    public void updateImageRange() {
        getCurrentScreenVol().getVolume().findMaxMin(getCurrentScreenVol(), false);
    }
    
    /**
    * listens volume data properties changed event and updates the image panel accordingly
    *
    * @param aVolume The Volume that notified us of the change
    * @param source The ScreenVolume to initialize as overlay if aVolume is not yet a loaded overlay
    */
    public void volumeRangeChanged(final Volume aVolume, final Object source) {
        Runnable runner = new Runnable() {
            public void run() {
                // A change to this viewer's own volume re-reads the screen values if an image is
                // already loaded, or builds the viewer from scratch if not.
                if(aVolume == volume) {
                    if(isImageLoaded()) {
                        reinitializeScreenValues();
                        updateSurface();
                    }
                    else {
                        initializeViewer();
                    }
                }
                else {
                    // Any other volume is treated as an overlay, so source must be a ScreenVolume
                    // here or the cast throws.
                    ScreenVolume sourceScreenVol = (ScreenVolume)source;                
                    ScreenVolume aScreenVol = overlayManager.getOverlay(aVolume);
                    // An overlay that is already loaded keeps its ScreenVolume and is only
                    // re-ranged. Otherwise source is initialized as a new overlay.
                    if(aScreenVol != null && aScreenVol.isLoaded()) {
                        reinitializeOverlay(aScreenVol);
                    }
                    else {
                        initializeOverlay(sourceScreenVol);
                    }
                } 
            }
        };
        SwingUtilities.invokeLater(runner);
    }
    
    /**
    * initialize the specified ScreenVolume as an overlay
    *
    * @param overlay The ScreenVolume that should be initialized
    * @param overlayFlag true if the overlay should be turned on after initializing it
    * @param min data scale minimum
    * @param max data scale maximum
    */
    abstract public void initializeOverlay(ScreenVolume overlay, boolean overlayFlag, double min, double max); 
    
    /**
    * initialize the specified ScreenVolume as an overlay
    *
    * @param overlay The ScreenVolume that should be initialized
    */
    abstract public void initializeOverlay(ScreenVolume overlay); 
    
    /**
    * Should be called whenever there is a change that affects the origin, min, max, screen max, screen min.
    * This updates the origin and, if the toolbox uses default slider values, the screen min, max and ratio from the current volume.
    * If the viewer is initialized this also updates the current volume's display values.
    */
    public void reinitializeScreenValues() {
        //origin
        updateOrigin();
        //max, min, scrmax, scrmin, screen ratio
        if(toolBox.defaultSliderValuesUsed()) {
            // Runs only while the toolbox is on default slider values, so a window set by hand
            // survives a range change. The LUT is reset and the screen range set to the full image
            // range.
            screenVol.lutManager.initLUT();
            screenVol.setScreenMin(volume.getImageMin());
            screenVol.setScreenMax(volume.getImageMax());
            screenVol.updateScreenRatio();
            toolBox.updateCurrentState();
        }
        
        // Display values are written back only once the viewer is initialized. The argument order
        // is max, then min.
        if(isViewerInitialized()) {
            //copy the screen range into the volume's display values
            volume.setDisplayValues(screenVol.getScreenMax(), screenVol.getScreenMin());
        }
        
        updateScreenSlices();
        paintAllSlices();
    }
    
    /**
    * Copies current volume's origin into the current ScreenVolume.
    */
    public void updateOrigin() {
        screenVol.originImage = volume.getOrigin();
    }
    
    /**
    * Re-initializes the screen values so they are using the underlying volume's max/min and clears any old overlay data.
    *
    * @param overlay The ScreenVolume to reinitialize
    */
    public void reinitializeOverlay(ScreenVolume overlay) {
        //scrmax, scrmin, screen ratio
        overlay.setScreenMin(overlay.getVolume().getImageMin());
        overlay.setScreenMax(overlay.getVolume().getImageMax());
        // Min and max are now the overlay's full image range, discarding any earlier adjustment,
        // and the ratio is recomputed from them.
        overlay.updateScreenRatio();
        
        toolBox.updateCurrentState();
        
        // Cleared before updateScreenSlices so the rebuilt slices start without old overlay data.
        clearOverlayData();
        updateScreenSlices();
    }
    
    public void doUndo() {
        // Every manager with an undo step is undone in this one call, so a single undo may revert
        // points, lines in several planes and an ROI together.
        if(hasUndoPOI()) {
            poiManager.undo();
        }
        if(hasUndoLOI()) {
            if(loiManagerAxial.hasUndo()) {
                loiManagerAxial.undoLOI();
            }
            if(loiManagerCoronal.hasUndo()) {
                loiManagerCoronal.undoLOI();
            }
            if(loiManagerSagittal.hasUndo()) {
                loiManagerSagittal.undoLOI();
            }
        }
        if(roiManager.hasUndo()) {
            doUndoROI();
        }
        doDeselectAll(); //need to make sure nothing is selected since labels may no longer exist/may have changed
        repaint();
    }
    
    public void doRedo() {
        if(hasRedoPOI()) {
            poiManager.redo();
        }
        // As with undo, each plane's LOI manager that has a redo step is redone in the same call.
        if(hasRedoLOI()) {
            if(loiManagerAxial.hasRedo()) {
                loiManagerAxial.redoLOI();
            }
            if(loiManagerCoronal.hasRedo()) {
                loiManagerCoronal.redoLOI();
            }
            if(loiManagerSagittal.hasRedo()) {
                loiManagerSagittal.redoLOI();
            }
        }
        if(roiManager.hasRedo()) {
            doUndoROI();
        }
        doDeselectAll(); //need to make sure nothing is selected since labels may no longer exist/may have changed
        repaint();
    }
    
    public void doUndoROI() {
        roiManager.undoROI();
    }
    
    /**
    * tells Volume to calculate statistics associated with current volume
    *
    *
    */
    public void doVolumeStats() {
        getCurrentScreenVol().getVolume().calculateVolumeStats(this);
    }
    
    /**
    * updates screen slice transforms associated with each slice direction
    *
    *
    */
    public void updateScreenSliceTransforms() {
        axialImage.updateTransforms();
        coronalImage.updateTransforms();
        sagittalImage.updateTransforms();
        repaint();
    }
    
    /**
    * tells Volume to calculate statistics associated with a timeseries
    *
    *
    */
    public void doTimeseriesStats() {
        getCurrentScreenVol().getVolume().calculateTimeseriesStats(this);
    }
    
    /**
     * Timeseries statistics for three sets: selected POIs, LOIs whose color matches a selected
     * line in the current slice, and selected ROIs.
     */
    public void doROITimeseriesStats() {
        // The direction picks which POI lists are walked; the current slice is used only to gather
        // the selected LOI colors.
        int sliceStatsDirection = mainImage.getSliceDirection();
        int sliceStatsCurrentSlice = mainImage.getCurrentSlice();
        POI poi;
        byte colorMask = 0;
        //3d points of interest
        if(sliceStatsDirection == 0) {
            // Walks the POI list of every slice along the current direction, not just the current
            // slice. Only selected points contribute.
            for(int ctr=0;ctr<volume.getZDim();ctr++) {                
                poi = poiManager.getPOIs(ctr, 0);
                while(poi != null) {
                    if(poi.isSelected()) {
                        getCurrentScreenVol().getVolume().calculateTimeseriesStatsInPOI(this, poi);
                    }
                    poi = poi.getNextAxial();
                }
            }
        }
        else if(sliceStatsDirection == 1) {
            for(int ctr=0;ctr<volume.getYDim();ctr++) {                
                poi = poiManager.getPOIs(ctr, 1);
                while(poi != null) {
                    if(poi.isSelected()) {
                        getCurrentScreenVol().getVolume().calculateTimeseriesStatsInPOI(this, poi);
                    }
                    poi = poi.getNextCoronal();
                }
            }
        }
        else if(sliceStatsDirection == 2) {
            for(int ctr=0;ctr<volume.getXDim();ctr++) {                
                poi = poiManager.getPOIs(ctr, 2);
                while(poi != null) {
                    if(poi.isSelected()) {
                        getCurrentScreenVol().getVolume().calculateTimeseriesStatsInPOI(this, poi);
                    }
                    poi = poi.getNextSagittal();
                }
            }
        }
        
        //FIRST - find the colors of the selected LOIs in the current slice so only LOIs of those colors are used
        
        if(sliceStatsDirection == 0) {
            // colorMask keeps one bit per color of the lines selected in the current slice only.
            // Selected colors 1 and 3 give binary 1010, which is 10. The byte has room for colors
            // 0 to 7. Because |= narrows the result to byte, the bit for any higher color is
            // dropped, and that color never matches below.
            if(loiManagerAxial.hasShapes(sliceStatsCurrentSlice)) {
                for(LOIShape shape = loiManagerAxial.getShape(sliceStatsCurrentSlice);shape != null;shape = shape.getNext()) {
                    if(shape.isSelected()) {
                        colorMask |= (1 << shape.getColor());
                    } 
                }
            }
        }
        else if(sliceStatsDirection == 1) { 
            if(loiManagerCoronal.hasShapes(sliceStatsCurrentSlice)) {
                for(LOIShape shape = loiManagerCoronal.getShape(sliceStatsCurrentSlice);shape != null;shape = shape.getNext()) {
                    if(shape.isSelected()) {
                        colorMask |= (1 << shape.getColor());
                    }
                }
            }
        }
        else if(sliceStatsDirection == 2) { 
            if(loiManagerSagittal.hasShapes(sliceStatsCurrentSlice)) {
                for(LOIShape shape = loiManagerSagittal.getShape(sliceStatsCurrentSlice);shape != null;shape = shape.getNext()) {
                    if(shape.isSelected()) {
                        colorMask |= (1 << shape.getColor());
                    }
                }
            }
        }   

        //LOIs
        for(int ctr=0;ctr<volume.getZDim();ctr++) {            
            // The mask is applied to every slice in all three orientations, so a line of a
            // selected color is measured wherever it lies. With nothing selected the mask stays 0
            // and no line statistics are computed.
            if(loiManagerAxial.hasShapes(ctr)) {
                for(LOIShape shape = loiManagerAxial.getShape(ctr);shape != null;shape = shape.getNext()) {
                    if((colorMask & (1 << shape.getColor())) != 0) {
                        getCurrentScreenVol().getVolume().calculateTimeseriesStatsAlongLOI(this, shape, "axial");
                    }
                }
            }
        }
        for(int ctr=0;ctr<volume.getYDim();ctr++) {            
            if(loiManagerCoronal.hasShapes(ctr)) {
                for(LOIShape shape = loiManagerCoronal.getShape(ctr);shape != null;shape = shape.getNext()) {
                    if((colorMask & (1 << shape.getColor())) != 0) {
                        getCurrentScreenVol().getVolume().calculateTimeseriesStatsAlongLOI(this, shape, "coronal");
                    }
                }
            }
        }
        for(int ctr=0;ctr<volume.getXDim();ctr++) {            
            if(loiManagerSagittal.hasShapes(ctr)) {
                for(LOIShape shape = loiManagerSagittal.getShape(ctr);shape != null;shape = shape.getNext()) {
                    if((colorMask & (1 << shape.getColor())) != 0) {
                        getCurrentScreenVol().getVolume().calculateTimeseriesStatsAlongLOI(this, shape, "sagittal");
                    }
                }
            }
        }
        
        //ROIs
        if(hasSelectedROIs()) {
            // ROI statistics run only when at least one ROI is selected, over the ROI buffer and
            // the selected set.
            getCurrentScreenVol().getVolume().calculateStatsWithinROITimeseries(this, roiManager.getBuffer(), roiManager.getSelectedROIs());
        }
    }
    
    /**
     * Same selection rules as doROITimeseriesStats, but points and lines are measured at the
     * volume's current timepoint.
     */
    public void doROIVolumeStats() {
        int sliceStatsDirection = mainImage.getSliceDirection();
        int sliceStatsCurrentSlice = mainImage.getCurrentSlice();
        POI poi;
        byte colorMask = 0;
        //3d points of interest
        if(sliceStatsDirection == 0) {
            for(int ctr=0;ctr<volume.getZDim();ctr++) {                
                poi = poiManager.getPOIs(ctr, 0);
                while(poi != null) {
                    if(poi.isSelected()) {
                        doPOICalculation(poi, volume.getCurrentTimepoint());
                    }
                    poi = poi.getNextAxial();
                }
            }
        }
        else if(sliceStatsDirection == 1) {
            for(int ctr=0;ctr<volume.getYDim();ctr++) {                
                poi = poiManager.getPOIs(ctr, 1);
                while(poi != null) {
                    if(poi.isSelected()) {
                        doPOICalculation(poi, volume.getCurrentTimepoint());
                    }
                    poi = poi.getNextCoronal();
                }
            }
        }
        else if(sliceStatsDirection == 2) {
            for(int ctr=0;ctr<volume.getXDim();ctr++) {                
                poi = poiManager.getPOIs(ctr, 2);
                while(poi != null) {
                    if(poi.isSelected()) {
                        doPOICalculation(poi, volume.getCurrentTimepoint());
                    }
                    poi = poi.getNextSagittal();
                }
            }
        }
        
        //FIRST - find the colors of the selected LOIs in the current slice so only LOIs of those colors are used
        
        if(sliceStatsDirection == 0) {
            if(loiManagerAxial.hasShapes(sliceStatsCurrentSlice)) {
                for(LOIShape shape = loiManagerAxial.getShape(sliceStatsCurrentSlice);shape != null;shape = shape.getNext()) {
                    if(shape.isSelected()) {
                        colorMask |= (1 << shape.getColor());
                    } 
                }
            }
        }
        else if(sliceStatsDirection == 1) { 
            if(loiManagerCoronal.hasShapes(sliceStatsCurrentSlice)) {
                for(LOIShape shape = loiManagerCoronal.getShape(sliceStatsCurrentSlice);shape != null;shape = shape.getNext()) {
                    if(shape.isSelected()) {
                        colorMask |= (1 << shape.getColor());
                    }
                }
            }
        }
        else if(sliceStatsDirection == 2) { 
            if(loiManagerSagittal.hasShapes(sliceStatsCurrentSlice)) {
                for(LOIShape shape = loiManagerSagittal.getShape(sliceStatsCurrentSlice);shape != null;shape = shape.getNext()) {
                    if(shape.isSelected()) {
                        colorMask |= (1 << shape.getColor());
                    }
                }
            }
        }   

        //LOIs
        for(int ctr=0;ctr<volume.getZDim();ctr++) {            
            if(loiManagerAxial.hasShapes(ctr)) {
                for(LOIShape shape = loiManagerAxial.getShape(ctr);shape != null;shape = shape.getNext()) {
                    if((colorMask & (1 << shape.getColor())) != 0) {
                        getCurrentScreenVol().getVolume().calculateStatsAlongLOI(this, shape, "axial", volume.getCurrentTimepoint());
                    }
                }
            }
        }
        for(int ctr=0;ctr<volume.getYDim();ctr++) {            
            if(loiManagerCoronal.hasShapes(ctr)) {
                for(LOIShape shape = loiManagerCoronal.getShape(ctr);shape != null;shape = shape.getNext()) {
                    if((colorMask & (1 << shape.getColor())) != 0) {
                        getCurrentScreenVol().getVolume().calculateStatsAlongLOI(this, shape, "coronal", volume.getCurrentTimepoint());
                    }
                }
            }
        }
        for(int ctr=0;ctr<volume.getXDim();ctr++) {            
            if(loiManagerSagittal.hasShapes(ctr)) {
                for(LOIShape shape = loiManagerSagittal.getShape(ctr);shape != null;shape = shape.getNext()) {
                    if((colorMask & (1 << shape.getColor())) != 0) {
                        getCurrentScreenVol().getVolume().calculateStatsAlongLOI(this, shape, "sagittal", volume.getCurrentTimepoint());
                    }
                }
            }
        }
        //ROIs
        if(hasSelectedROIs()) {
            getCurrentScreenVol().getVolume().calculateStatsWithinROIVolume(this, roiManager.getBuffer(), roiManager.getSelectedROIs());
        }        
    }

}
