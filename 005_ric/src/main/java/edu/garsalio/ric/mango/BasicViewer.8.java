package edu.garsalio.ric.mango;

import edu.garsalio.ric.filter.Filter;
import edu.garsalio.ric.filter.FilterBuffer;
import edu.garsalio.ric.filter.FilterRank;
import edu.garsalio.ric.roi.LOIManager;
import edu.garsalio.ric.roi.LOIShape;
import edu.garsalio.ric.roi.LOIShapeUser;
import edu.garsalio.ric.roi.POIManager;
import edu.garsalio.ric.roi.POIUser;
import edu.garsalio.ric.roi.ROIManager;
import edu.garsalio.ric.roi.ROIManagerUser;
import edu.garsalio.ric.roi.ROIOperationTreeNode;
import edu.garsalio.ric.utilities.DisplayNumberFormatter;
import edu.garsalio.ric.utilities.ProgressBar;
import edu.garsalio.ric.utilities.ProgressBarListener;
import edu.garsalio.ric.volume.Coordinate;
import edu.garsalio.ric.volume.ImageOperationTreeNode;
import edu.garsalio.ric.volume.ImageStatsUser;
import edu.garsalio.ric.volume.Transform;
import edu.garsalio.ric.volume.Volume;
import edu.garsalio.ric.volume.VolumeListener;
import edu.garsalio.ric.volume.VolumeUser;
import java.awt.geom.AffineTransform;
import java.net.URI;
import java.util.Vector;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * An abstract panel that takes ROI, LOI, POI, stats and volume events. It keeps one slice per
 * orientation, the main and lower display slices, and one LOI manager per orientation.
 */
public abstract class BasicViewer extends JPanel 
implements MangoSliceViewer, ROIManagerUser, ImageStatsUser, POIUser, LOIShapeUser, VolumeUser, VolumeListener, CoordinateConverter{

    //---
    //Members
    //---
    private MangoToolBox toolBox;
    private MangoExecutive mango;

    //Data objects
    protected Volume volume;
    protected ScreenVolume screenVol;
    protected ScreenSlice mainImage;
    protected ScreenSlice lowerImageLeft;
    protected ScreenSlice lowerImageRight;
    protected ScreenSlice axialImage;
    protected ScreenSlice coronalImage;
    protected ScreenSlice sagittalImage;
    protected ROIManager roiManager;
    protected LOIManager loiManagerAxial;
    protected LOIManager loiManagerCoronal;
    protected LOIManager loiManagerSagittal;
    protected POIManager poiManager;
    protected OverlayManager overlayManager;
    protected FilterBuffer filterBuffer;
    protected AddEditTransformPanel transformManualPanel;


    private boolean volumeWillBeReloaded;

    //---
    //Centralized formatter
    //---
    public static final DisplayNumberFormatter formatter = new DisplayNumberFormatter();

    //---
    //ROIManagerUser interface
    //---
    public void doROISliceCalculationFinished(Object source, byte calculatedROIs, int slice, int sliceDirection, String currentTransform){
        String sliceText = "",  overlayText, transformText;

        // Any source other than the main volume is an overlay and is named through the overlay
        // manager. The source must be a Volume.
        boolean isOverlay = source != volume;
        overlayText = isOverlay ? (" (" + overlayManager.getOverlay((Volume) source).getName() + ")") : "";
        transformText = (!((Volume)source).isIdentityTransform()) ? " (Transformed)" : "";

        // Direction 0 reports z, 1 reports y and 2 reports x. The slice index is converted to the
        // current coordinate, and any other direction adds no slice text.
        if(sliceDirection == 0)
            sliceText = " (z=" + formatter.format(getCurrentCoordinate(new Coordinate(0.0, 0.0, slice), null).zDbl) + ")";
        else if(sliceDirection == 1)
            sliceText = " (y=" + formatter.format(getCurrentCoordinate(new Coordinate(0.0, slice, 0.0), null).yDbl) + ")";
        else if(sliceDirection == 2)
            sliceText = " (x=" + formatter.format(getCurrentCoordinate(new Coordinate(slice, 0.0, 0.0), null).xDbl) + ")";

        //Count the ROI colors flagged in the bit mask
        int ctr, roiCtr = 0;
        // Only the low 8 bits are read, one per ROI color. The first pass sizes the array and the
        // second fills it, so 0x05 gives two lines, for colors 0 and 2.
        for(ctr = 0; ctr < 8; ctr++){
            if(((calculatedROIs >> ctr) & 0x1) == 1)
                roiCtr++;
        }
        String[] descriptions = new String[roiCtr];
        roiCtr = 0;
        for(ctr = 0; ctr < 8; ctr++){
            if(((calculatedROIs >> ctr) & 0x1) == 1)
                descriptions[roiCtr++] = ("ROI (" + ScreenSlice.roiColorChars[ctr] + ") Slice" + sliceText + overlayText + transformText);
        }
        mango.getResultsManager().makeLine(this, (Volume) source, descriptions, calculatedROIs);
    }


    public void roiSliceCalculationFinished(final Object source, final byte calculatedROIs, final int slice, final int sliceDirection, final String currentTransform){

        // On the event thread the work runs directly, because invokeAndWait throws when called
        // from that thread. Elsewhere the caller blocks until the results line is made, and any
        // exception from the wait is dropped.
        if(SwingUtilities.isEventDispatchThread())
            doROISliceCalculationFinished(source, calculatedROIs, slice, sliceDirection, currentTransform);
        else{
            Runnable runner = new Runnable(){
                public void run(){
                    doROISliceCalculationFinished(source, calculatedROIs, slice, sliceDirection, currentTransform);
                }
            };

            try{
                SwingUtilities.invokeAndWait(runner);
            }catch(Exception ex){};
        }

    }


    //---
    //ROI manipulation methods
    //---
    public void doAddShapeROI(double size, boolean isCube, boolean isSphere){
        if(size <= 0)
            return;

        // The size is in volume units and is turned into voxels per axis. A size of 10 with 2-unit
        // X voxels gives sizeX = 5, and sizes under half a voxel round to 0.
        int sizeX = (int) Math.round(size / volume.getXSize());
        int sizeY = (int) Math.round(size / volume.getYSize());
        int sizeZ = (int) Math.round(size / volume.getZSize());

        // VOI mode adds a 3D shape; otherwise the shape is 2D, in the main image's slice
        // direction.
        if(isVOIMode())
            roiManager.addShape(getCurrentCoordinate(screenVol, null, null, false, true), mainImage.getSliceDirection(), sizeX, sizeY, sizeZ, size, isCube, isSphere);
        else
            roiManager.addShape2D(getCurrentCoordinate(screenVol, null, null, false, true), mainImage.getSliceDirection(), sizeX, sizeY, sizeZ, size, isCube, isSphere);

    }
    public void doOperationROI(ROIOperationTreeNode op, int color){
        // The color is set on both the manager and the toolbox before the operation, so the
        // operation acts on that color and the toolbox shows it.
        roiManager.setCurrentROI(color);  //Need in both, and to set toolbox to reflect
        getToolBox().setROIColor(color);
        roiManager.operationROI(op);
    }
    public void doOperationROI(ROIOperationTreeNode op, int color, int sliceNum, int sliceDirection){
        roiManager.setCurrentROI(color);  //Need in both, and to set toolbox to reflect
        getToolBox().setROIColor(color);
        roiManager.operationROI(op, sliceNum, sliceDirection);
    }
    public void doPropogateROI(int startSlice, int endSlice){
        roiManager.propogate(mainImage.getSliceDirection(), startSlice, endSlice);
    }
    public void doReflection(int sliceNum, boolean isVertical){
        resetAllClipboardsContents();
        if(hasSelectedPOIs())
            reflectPOI(isVertical);
        if(hasSelectedLOIs())
            reflectLOI(isVertical);
        // The ROIs are mirrored about the current X for a vertical flip and the current Y
        // otherwise, matching the POI and LOI reflections above.
        if(hasSelectedROIs()){
            roiManager.reflect(mainImage.getCurrentSlice(), mainImage.getSliceDirection(), (isVertical ? mainImage.getCurrentX() : mainImage.getCurrentY()), isVertical);
        }
    }
    public void doReflection(boolean isVertical){
        resetAllClipboardsContents();
        if(hasSelectedPOIs())
            reflectPOI(isVertical);
        if(hasSelectedLOIs())
            reflectLOI(isVertical);
        if(hasSelectedROIs()){
            roiManager.reflect(mainImage.getSliceDirection(), (isVertical ? mainImage.getCurrentX() : mainImage.getCurrentY()), isVertical);
        }
    }

    //---
    //POI method
    //---
    public void reflectPOI(boolean isVertical){
        poiManager.reflectPOIs(mainImage.getSliceDirection(), isVertical, (isVertical ? mainImage.getCurrentX() : mainImage.getCurrentY()), roiManager.getCurrentROI());
        repaint();
    }

    //---
    //Line of Interest methods
    //---
    public void reflectLOI(boolean isVertical){
        //Mirror about the current crosshair position
        int xScale = (isVertical) ? -1 : 1;
        int yScale = (isVertical) ? 1 : -1;
        int xTrans = (isVertical) ? mainImage.getCurrentX() * 2 : 0;
        int yTrans = (isVertical) ? 0 : mainImage.getCurrentY() * 2;
        // Mirrors about the crosshair. A vertical flip maps x to 2*currentX - x, so with the
        // crosshair at x=100 a point at x=30 lands at 170; y is kept.
        AffineTransform reflection = new AffineTransform(xScale, 0.0f, 0.0f, yScale, xTrans, yTrans);
        int sliceDirection = mainImage.getSliceDirection();
        int mainSlice = mainImage.getCurrentSlice();
        int currentColor = roiManager.getCurrentROI();
        // sliceDirection must be 0, 1 or 2, or no LOI manager is picked and currentManager stays
        // null.
        LOIManager currentManager = null;
        if(sliceDirection == 0)
            currentManager = loiManagerAxial;
        else if(sliceDirection == 1)
            currentManager = loiManagerCoronal;
        else if(sliceDirection == 2)
            currentManager = loiManagerSagittal;

        Vector<LOIShape> shapesNew = new Vector<LOIShape>();
        if(currentManager.hasShapes(mainSlice)){
            LOIShape shape = currentManager.getShape(mainSlice);
            LOIShape shapeNew;
            while(shape != null){
                if(shape.isSelected()){
                    // Each selected shape gets a reflected copy in the current ROI color. The
                    // original stays selected and the copy is added unselected.
                    shapeNew = new LOIShape(reflection.createTransformedShape(shape).getPathIterator(null), mainSlice, currentColor, this);
                    shape.setSelectedState(true);
                    shapeNew.setSelectedState(false);
                    shapesNew.add(shapeNew);
                }
                shape = shape.getNext();
            }
        }

        // The undo copy is taken before the reflected shapes are added, so undo returns to the
        // state before the reflection. It is taken even when nothing was selected.
        currentManager.storeUndoCopy();
        currentManager.updateStateLOIChanged();
        int size = shapesNew.size();
        for(int ctr = 0; ctr < size; ctr++)
            currentManager.addLOI(shapesNew.elementAt(ctr), false);
        repaint();
    }

    public void resetAllClipboardsContents(){
    }
    //---
    //Image operation methods
    //---
    public void doOperationFilterImage(Filter filter){
       try{
            //Do nothing if an operation is already running
             if(volume.operationIsInProgress()) return;
            //Make the filter buffers if not made yet
            if(filterBuffer==null) makeFilterBuffers();
        //Initialize the filter buffer if needed and then run volume operation on it
            if(!filterBuffer.isInitialized())
                filterBuffer.initialize();

            volume.doOperationFilter(filter, filterBuffer);
        }
        catch(Exception ex){
            System.err.println("Error switching to work file!");
            System.err.println("doOperationFilterImage(): "+ex.getMessage());
            showErrorDialog("Problem accessing work file!", "Image Operation Failed");
        }
    }

    //Run rank filters
    public void doOperationRankFilterImage(FilterRank filter){
       try{
            //Do nothing if an operation is already running
             if(volume.operationIsInProgress()) return;
            //Make the filter buffers if not made yet
            if(filterBuffer==null) makeFilterBuffers();
        //Initialize the filter buffer if needed and then run volume operation on it
            if(!filterBuffer.isInitialized())
                filterBuffer.initialize();

            volume.doOperationRankFilter(filter, filterBuffer);
        }
        catch(Exception ex){
            System.err.println("Error switching to work file!");
            System.err.println("doOperationFilterImage(): "+ex.getMessage());
            showErrorDialog("Problem accessing work file!", "Image Operation Failed");
        }
    }

    public byte getUsedROIs(){
        return roiManager.getUsedROIs();
    }
    public void doOperationImage(ImageOperationTreeNode op, boolean isCurrentSliceOnly,
        boolean isROI, boolean isROIInside, boolean useDataScale, boolean isROISliceOnly, boolean isAllTimepoints){
        // Uses the main image's slice direction and no source volume.
        doOperationImage(op, isCurrentSliceOnly, isROI, isROIInside, useDataScale, isROISliceOnly, isAllTimepoints, -1, null);
    }
    //Run the image operation over the whole volume or only the current slice; a slice direction of -1 uses the main image's
    public void doOperationImage(ImageOperationTreeNode op, boolean isCurrentSliceOnly,
        boolean isROI, boolean isROIInside, boolean useDataScale, boolean isROISliceOnly, boolean isAllTimepoints, int sliceDirection, Volume fromVolume){
        try{
            // -1 means the main image's slice direction.
            if(sliceDirection==-1)
                sliceDirection = mainImage.getSliceDirection();
            int zMin=0;int yMin=0;int xMin=0;
            int xMax = volume.getXDim()-1;int yMax = volume.getYDim()-1;int zMax = volume.getZDim()-1;
            // A current-slice request, or an ROI operation outside VOI mode, shrinks one axis to
            // the current slice. For axial slice 12 that is zMin = zMax = 12, with X and Y over
            // their full range.
            if(isCurrentSliceOnly || (isROI && !isVOIMode())){
                if(sliceDirection==0)
                    zMin = zMax = mainImage.getCurrentSlice();
                else if(sliceDirection==1)
                    yMin = yMax = mainImage.getCurrentSlice();
                else if(sliceDirection==2)
                    xMin = xMax = mainImage.getCurrentSlice();
            }
            // The ROI manager is passed only when the operation is ROI-bound.
            volume.doOperation(op, xMin, xMax, yMin, yMax, zMin, zMax, (isROI ? roiManager : null), isROIInside, isROISliceOnly, useDataScale, isAllTimepoints, sliceDirection, fromVolume);
        }
        catch(Exception ex){
            System.err.println("Error switching to work file!");
            System.err.println("doOperationImage(): "+ex.getMessage());
            showErrorDialog("Problem accessing work file!", "Image Operation Failed");
        }
    }

    //---
    //Transform panel methods
    //---
    public void setTransformManualPanel(AddEditTransformPanel panel){
        transformManualPanel = panel;
    }

    public void updateTransformManualPanel(){
        if(transformManualPanel!=null)
            transformManualPanel.reconcileWithViewerTransformState();
    }

    public void showTransformManualPanel(){
        // The screen volume index is set to 1 before the panel reconciles with it. The panel is
        // made once and reused after that.
        screenVol.setIndex(1);

        //Make manual panel
        if(transformManualPanel==null)
            transformManualPanel = new AddEditTransformPanel(mango, this);

        transformManualPanel.reconcileWithViewerTransformState();
        transformManualPanel.updateViewer(false);

        //Show panel
        transformManualPanel.setVisible(true);
        transformManualPanel.toFront();

        //Reset toolbar button
        mango.getToolBox().reconcileTransformButton();
    }

    //For VolumeUser interface
    public void volumeReloaded(final boolean success){
            // Always runs on the event thread. The progress bar is ended and the reload flag
            // cleared whether or not the reload worked.
            Runnable runner = new Runnable(){
                public void run(){
                    if(success){
                        reinitializeViewer();

                        //Use the display range if set, otherwise the image range
                        if(volume.getDisplayMax()> volume.getDisplayMin()){
                            screenVol.setScreenMin(volume.getDisplayMin());
                            screenVol.setScreenMax(volume.getDisplayMax());
                        }
                        else{
                            screenVol.setScreenMin(volume.getImageMin());
                            screenVol.setScreenMax(volume.getImageMax());
                        }

                        updateTransformMode();
                        updateOrigin();
                        toolBox.updateCurrentState();
                        updateViewer();
                    }
                    endIndeterminateProgressBar();
                    volumeWillBeReloaded = false;
                }
            };
        SwingUtilities.invokeLater(runner);
    }


    public void reloadImage(){

        // Loads on a worker thread, with the indeterminate progress bar running around the reload.
        Thread workThread = new Thread(new Runnable(){
            public void run(){
                startIndeterminateProgressBar();
                reloadImage(getLoadedURI(), null);
                endIndeterminateProgressBar();
            }
        });

        workThread.start();
    }

     public void reloadImage(URI file, ProgressBar pb){

        try{

            if(pb!=null) pb.setIndeterminateMode(true);

            // The URI is set first, because preload reads it back. The user, stats user and
            // progress listener are attached again only after reload.
            setLoadedURI(file);

            volume.preload(getLoadedURI());

            volume.reload();

            volume.setUser(this);
            volume.setImageStatsUser(this);

            volume.setProgressBarListener((ProgressBarListener)getToolBox());

            if(pb!=null){
                pb.setIndeterminateMode(false);
                pb.setValue(pb.getMax());
            }


            // On success the viewer is not refreshed here; only a failure calls volumeReloaded,
            // and only with false.
            volumeWillBeReloaded = false;


            screenVol.setURI(file);
        }catch(Exception ex){

            if(pb!=null){
                pb.setIndeterminateMode(false);
                pb.setValue(pb.getMax());
            }

            // Messages that mention "memory" or "storage", in any case, are shown as out of
            // memory. A null message gets the generic load error.
            if (ex.getMessage() == null) {
                this.showErrorDialog("Problem loading image file!", "Image Load Failed");
            } else if (ex.getMessage().toLowerCase().indexOf("memory") == -1
                    && ex.getMessage().toLowerCase().indexOf("storage") == -1) {
                this.showErrorDialog("Problem loading image file!", "Image Load Failed");
            } else {
                mango.showOutOfMemoryMessage();

            }
            volumeReloaded(false);

        }catch(OutOfMemoryError memErr){
            if(pb!=null){
                pb.setIndeterminateMode(false);
                pb.setValue(pb.getMax());
            }
            mango.showOutOfMemoryMessage();

                        volumeReloaded(false);
        }
    }

    //---
    //Methods to Update Viewer
    //---
    public void reinitializeViewer(){
        setOrientationCertainty(volume.getOrientationCertainty());
        setLongestDim();
        //Remember crosshair visibility before the slices are reset
        boolean mainCrosshairsShow = mainImage.getShowCrosshairs();
        boolean lowerCrosshairsShow = lowerImageRight.getShowCrosshairs();
        //Initialize slices
        axialImage.setInitData(volume, overlayManager.getAllOverlays(), volume.getXDim(), volume.getYDim(), getLongestDim(), volume.getZDim(), volume.getXSize(), volume.getYSize(), volume.getZSize(), getLongestDimSize(), 0);
        coronalImage.setInitData(volume, overlayManager.getAllOverlays(), volume.getXDim(), volume.getZDim(), getLongestDim(), volume.getYDim(), volume.getXSize(), volume.getZSize(), volume.getYSize(), getLongestDimSize(), 1);
        sagittalImage.setInitData(volume, overlayManager.getAllOverlays(), volume.getYDim(), volume.getZDim(), getLongestDim(), volume.getXDim(), volume.getYSize(), volume.getZSize(), volume.getXSize(), getLongestDimSize(), 2);

        //Restore crosshair visibility
          setShowMainCrosshairs(mainCrosshairsShow);
          setShowLowerCrosshairs(lowerCrosshairsShow);

          mainImage.setShowCrosshairs(mainCrosshairsShow);
          lowerImageRight.setShowCrosshairs(lowerCrosshairsShow);
          lowerImageLeft.setShowCrosshairs(lowerCrosshairsShow);

        calculateScreenSliceTransforms();

        //Reset crosshair positions
        axialImage.setCrosshairPosition(sagittalImage.getCurrentSlice(), coronalImage.getCurrentSlice(), true, true, true);
        coronalImage.setCrosshairPosition(sagittalImage.getCurrentSlice(), axialImage.getCurrentSlice(), true, true, true);
        sagittalImage.setCrosshairPosition(coronalImage.getCurrentSlice(), axialImage.getCurrentSlice(), true, true, true);

        axialImage.setOrientationCertainty(getOrientationCertainty());
        coronalImage.setOrientationCertainty(getOrientationCertainty());
        sagittalImage.setOrientationCertainty(getOrientationCertainty());

        // The ROI manager's dimensions run one above the volume's, so an unchanged 256-voxel X
        // axis reads 257 there; any mismatch means a new image size and rebuilds the ROI, LOI and
        // POI managers.
        boolean dimensionsChanged = (roiManager.getXDim() != (volume.getXDim()+1)) || (roiManager.getYDim() != (volume.getYDim()+1)) || (roiManager.getZDim() != (volume.getZDim()+1));

        //If new image size, need to reinitialize the ROI manager and remake the ROI buffer
        if(dimensionsChanged){
            initializeROIManager();
            makeROIFileBuffer();
            //Line of Interest Managers
            initializeLOIManagers();
            //Point of Interest
            initializePOIManager();
        }

        //Update overlays
        axialImage.updateOverlays();
        coronalImage.updateOverlays();
        sagittalImage.updateOverlays();

    }

    public void updateTransformMode(){
        updateOverlaySensitiveData();
        updateSurface();
        updateScreenSlices();
        updateFrameMenu();
    }

    public int getCurrentTransformIndex(){
        return screenVol.getCurrentTransform(false);
    }

    public Transform getCurrentTransform(){
        return volume.getWorldTransform(0);
    }

    public int getTransformIndex(Transform aTransform){
        // The returned index is one above the volume's index, so volume index 0 gives 1.
        return volume.getTransformIndex(aTransform, isWorldMode())+1;
    }

    public int getCurrentIndexTransformIndex(){
        return volume.getCurrentIndexTransformIndex();
    }

    public int getCurrentWorldTransformIndex(){
        return volume.getCurrentWorldTransformIndex();
    }

    public void setCurrentTransform(int index){
              screenVol.setCurrentIndexTransform(index);

        updateTransformMode();
        getToolBox().reconcileTransformButton();
   }

    public void removeTransform(int index){
        // In both modes, users are told of the removal before the screen index goes back to 0.
        if(toolBox.isWorldMode()){
            volume.getWorldTransform(index).notifyUsersOfRemove();
            screenVol.setIndex(0);
        }
        else{
            volume.getIndexTransform(index).notifyUsersOfRemove();
            screenVol.setIndex(0);
        }

        toolBox.updateTransformButton();
        toolBox.updateTransformPopupMenu();
        updateTransformMode();
        updateScreenSlices();
    }

    public AddEditTransformPanel getManualTransformPanel(){
        return transformManualPanel;
    }

    public void setROIFile(URI uri){
    }
}
