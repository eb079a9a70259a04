package edu.garsalio.ric.mango;
import edu.garsalio.ric.roi.LOIManager;
import edu.garsalio.ric.roi.LOIOrthogonal;
import edu.garsalio.ric.roi.LOIShape;
import edu.garsalio.ric.roi.LOIShapeUser;
import edu.garsalio.ric.roi.LOISpecialManager;
import edu.garsalio.ric.roi.POI;
import edu.garsalio.ric.roi.POIManager;
import edu.garsalio.ric.roi.POISpecialManager;
import edu.garsalio.ric.roi.POIUser;
import edu.garsalio.ric.roi.ROI;
import edu.garsalio.ric.roi.ROIManager;
import edu.garsalio.ric.roi.ROIManagerUser;
import edu.garsalio.ric.volume.Coordinate;
import edu.garsalio.ric.volume.ImageStatsUser;
import edu.garsalio.ric.volume.Volume;
import edu.garsalio.ric.volume.VolumeListener;
import edu.garsalio.ric.volume.VolumeUser;
import java.awt.geom.Point2D;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public abstract class BasicViewer extends JPanel implements MangoSliceViewer,
        ROIManagerUser, ImageStatsUser, POIUser, LOIShapeUser, VolumeUser, VolumeListener,
        CoordinateConverter {
    // variables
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
    protected LOIManager loiManagerAxial;
    protected LOIManager loiManagerCoronal;
    protected LOIManager loiManagerSagittal;
    protected POIManager poiManager;
    protected LOISpecialManager loiManagerAxialP;
    protected LOISpecialManager loiManagerCoronalP;
    protected LOISpecialManager loiManagerSagittalP;
    protected POISpecialManager poiManagerSpecial;
    protected OverlayManager overlayManager;
    protected Histogram histogram;
    protected Crosssection crosssection;
    protected Timeseries timeseries;
    protected ROICounts roiCounts;

    protected LOIOrthogonal rulerShape;


    protected LOIOrthogonal angleShape;

    private boolean isEditingDisabled;
    private boolean isSynced;



    // getters
    public boolean isIndexTransformMode() {
        return screenVol.isIndexTransformMode();
    }

    public boolean isWorldTransformMode() {
        return screenVol.isWorldTransformMode();
    }

    public boolean isUsingTransform() {
        // Transform index 0 means no transform is applied.
        return screenVol.getIndex() > 0;
    }

    public void convertMMToWorldCoordinate(Coordinate coor) {
        // Maps x as (x/xSize - origin.x) * xSize but y and z as (origin - v/size) * size, so y and
        // z come out mirrored about the origin. For example, with sizes of 2 and an origin of (10,
        // 20, 30), an input of (30, 10, 8) becomes (10, 30, 52).
        coor.setValues((coor.xDbl / volume.getXSize() - screenVol.originImage.xInt)
                        * volume.getXSize(),
                (screenVol.originImage.yInt - coor.yDbl / volume.getYSize())
                        * volume.getYSize(),
                (screenVol.originImage.zInt - coor.zDbl / volume.getZSize())
                        * volume.getZSize());
    }

    // ui
    public void setShowCrosssectionMarker(boolean bool) {
        axialImage.setShowCrosssectionMarker(bool);
        coronalImage.setShowCrosssectionMarker(bool);
        sagittalImage.setShowCrosssectionMarker(bool);
        mainImage.repaintInternal();
    }

    public void updateCrosssection(Point2D aPoint, boolean isMM, int direction) {
        axialImage.updateCrosssectionMarker(aPoint, isMM, direction);
        coronalImage.updateCrosssectionMarker(aPoint, isMM, direction);
        sagittalImage.updateCrosssectionMarker(aPoint, isMM, direction);
        mainImage.repaintInternal();
    }

    /**
     * Direction 0 (axial) uses x and y, direction 1 (coronal) uses x and z, and any other value is
     * treated as sagittal, using y and z. The three methods that follow use the same mapping.
     */
    public double getXSize(int sliceDirection) {
        if (sliceDirection == 0)
            return getXSize();
        else if (sliceDirection == 1)
            return getXSize();
        else
            return getYSize();
    }

    public double getYSize(int sliceDirection) {
        if (sliceDirection == 0)
            return getYSize();
        else if (sliceDirection == 1)
            return getZSize();
        else
            return getZSize();
    }

    public int getXDim(int sliceDirection) {
        if (sliceDirection == 0)
            return getXDim();
        else if (sliceDirection == 1)
            return getXDim();
        else
            return getYDim();
    }

    public int getYDim(int sliceDirection) {
        if (sliceDirection == 0)
            return getYDim();
        else if (sliceDirection == 1)
            return getZDim();
        else
            return getZDim();
    }

    public int getXDim() {
        return volume.getXDim();
    }

    public int getYDim() {
        return volume.getYDim();
    }

    public int getZDim() {
        return volume.getZDim();
    }

    public double getXSize() {
        return volume.getXSize();
    }

    public double getYSize() {
        return volume.getYSize();
    }

    public double getZSize() {
        return volume.getZSize();
    }

    public LOIManager getLOIManagerAxial() {
        return loiManagerAxial;
    }

    public LOIManager getLOIManagerCoronal() {
        return loiManagerCoronal;
    }

    public LOIManager getLOIManagerSagittal() {
        return loiManagerSagittal;
    }


    public ROI[] getAllSelectedROIs() {
        POI[] pois = poiManager.getAllSelectedPOIs();

        LOIShape[] loisAxial = loiManagerAxial.getAllSelected();
        LOIShape[] loisCoronal = loiManagerCoronal.getAllSelected();
        LOIShape[] loisSagittal = loiManagerSagittal.getAllSelected();

        int totalCount = 0;
        ROI[] rois = roiManager.getAllSelectedROIs();

        if (rois != null && rois.length > 0)
            totalCount += rois.length;

        if (pois != null && pois.length > 0)
            totalCount += pois.length;

        if (loisAxial != null && loisAxial.length > 0)
            totalCount += loisAxial.length;

        if (loisCoronal != null && loisCoronal.length > 0)
            totalCount += loisCoronal.length;

        if (loisSagittal != null && loisSagittal.length > 0)
            totalCount += loisSagittal.length;

        // Returns null, not an empty array, when nothing is selected.
        ROI[] allSelectedROIs = null;

        if (totalCount > 0) {
            allSelectedROIs = new ROI[totalCount];

            int index = 0;

            // The copy order (POIs, then axial, coronal and sagittal LOIs, then ROIs) differs from
            // the counting order. Callers see this order. Each copy guard must match its counting
            // guard, or the array is over- or under-filled.
            if (pois != null && pois.length > 0)
                for (int ctr = 0; ctr < pois.length; ctr++)
                    allSelectedROIs[index++] = pois[ctr];

            if (loisAxial != null && loisAxial.length > 0)
                for (int ctr = 0; ctr < loisAxial.length; ctr++)
                    allSelectedROIs[index++] = loisAxial[ctr];

            if (loisCoronal != null && loisCoronal.length > 0)
                for (int ctr = 0; ctr < loisCoronal.length; ctr++)
                    allSelectedROIs[index++] = loisCoronal[ctr];

            if (loisSagittal != null && loisSagittal.length > 0)
                for (int ctr = 0; ctr < loisSagittal.length; ctr++)
                    allSelectedROIs[index++] = loisSagittal[ctr];

            if (rois != null && rois.length > 0)
                for (int ctr = 0; ctr < rois.length; ctr++)
                    allSelectedROIs[index++] = rois[ctr];
        }

        return allSelectedROIs;
    }


    /* event actions */
    // navigation
    public void setMainSliceDirection(int sliceType) {
        boolean mainShow = mainImage.getShowCrosshairs();
        boolean leftShow = lowerImageLeft.getShowCrosshairs();
        boolean rightShow = lowerImageRight.getShowCrosshairs();

        if (sliceType == 0) {
            mainImage = axialImage;
            lowerImageLeft = coronalImage;
            lowerImageRight = sagittalImage;
        } else if (sliceType == 1) {
            mainImage = coronalImage;
            lowerImageLeft = sagittalImage;
            lowerImageRight = axialImage;
        } else {
            mainImage = sagittalImage;
            lowerImageLeft = axialImage;
            lowerImageRight = coronalImage;
        }

        // Crosshair visibility stays with the screen position (main, lower left, lower right), not
        // with the slice that moves into it.
        mainImage.setShowCrosshairs(mainShow);
        lowerImageLeft.setShowCrosshairs(leftShow);
        lowerImageRight.setShowCrosshairs(rightShow);

        // The flags are (main, lower left, lower right). Exactly one is true for each position.
        mainImage.setMainImageState(true, false, false);
        lowerImageLeft.setMainImageState(false, true, false);
        lowerImageRight.setMainImageState(false, false, true);

        // The transforms are computed before the toolbox label update as well as after it, so that
        // update runs against the new layout.
        calculateScreenSliceTransforms();

        toolBox.updateMouseLabelOutOfBounds();

        calculateScreenSliceTransforms();
        updateScreenSlices();
        updateROISlices();
        paintAllSlices();
    }


    public void setOriginalSliceNumber(int sliceNum) {
        // The third character of the orientation string picks the axis the original slices were
        // stacked along: 'X' is sagittal, 'Y' is coronal, and anything else is axial. The string
        // must have at least three characters.
        char sliceDir = volume.getOrientationString().charAt(2);

        if (sliceDir == 'X')
            setSagittalSliceNumber(sliceNum);
        else if (sliceDir == 'Y')
            setCoronalSliceNumber(sliceNum);
        else
            setAxialSliceNumber(sliceNum);

        updateViewer();
    }

    public boolean setMainSliceNumber(int sliceNum) {
        boolean changed = mainImage.setCurrentSlice(sliceNum);

        // After the main view moves, the crosshairs of the other two views are re-placed from the
        // current slice indices. getMainSliceType only returns 0 to 2, so one branch always runs.
        if (getMainSliceType() == 0) {
            coronalImage.setCrosshairPosition(sagittalImage.getCurrentSlice(),
                    axialImage.getCurrentSlice());
            sagittalImage.setCrosshairPosition(coronalImage.getCurrentSlice(),
                    axialImage.getCurrentSlice());
        } else if (getMainSliceType() == 1) {
            axialImage.setCrosshairPosition(sagittalImage.getCurrentSlice(),
                    coronalImage.getCurrentSlice());
            sagittalImage.setCrosshairPosition(coronalImage.getCurrentSlice(),
                    axialImage.getCurrentSlice());
        } else if (getMainSliceType() == 2) {
            axialImage.setCrosshairPosition(sagittalImage.getCurrentSlice(),
                    coronalImage.getCurrentSlice());
            coronalImage.setCrosshairPosition(sagittalImage.getCurrentSlice(),
                    axialImage.getCurrentSlice());
        }

        repaint();

        return changed;
    }

    // 0 = axial, 1 = coronal, 2 = sagittal
    public int getMainSliceType() {
        // Any main view that is neither axial nor coronal is reported as 2 (sagittal).
        if (mainImage == axialImage)
            return 0;
        else if (mainImage == coronalImage)
            return 1;
        else
            return 2;
    }

    /* event actions */
    public void updateSelectedBoundsAndHandles() {
        axialImage.updateSelectedBoundsAndHandles();
        coronalImage.updateSelectedBoundsAndHandles();
        sagittalImage.updateSelectedBoundsAndHandles();
    }

    public void roiSelectionHasChanged() {
        // The work is deferred to the Swing event thread, so this may be called from any thread.
        // The dialogs are told before the slices are rebuilt and repainted.
        Runnable runner = new Runnable() {
            public void run() {
                // update timeseries dialog
                if (timeseries.getParentFrame() != null) {
                    // The parent frame must be a TimeseriesDialog, or this cast throws.
                    TimeseriesDialog frame = (TimeseriesDialog) timeseries
                            .getParentFrame();
                    frame.selectionChanged();
                }

                if (histogram.getParentFrame() != null) {
                    HistogramDialog frame = (HistogramDialog) histogram
                            .getParentFrame();
                    frame.selectionChanged();
                }

                updateScreenSlices();
                updateFrameMenu();

                updateROISlices();

                paintAllSlices();
            }
        };

        SwingUtilities.invokeLater(runner);
    }

    public void roiHasChanged(ROI aROI, String message) {
        Runnable runner = new Runnable() {
            public void run() {
                updateScreenSlices();
                updateFrameMenu();

                updateROISlices();

                paintAllSlices();

                // The ROIs are reset only after the slices have been repainted from them.
                roiManager.resetROIs();

                if (timeseries.getParentFrame() != null) {
                    TimeseriesDialog frame = (TimeseriesDialog) timeseries
                            .getParentFrame();
                    frame.roiChanged(aROI);

                }

                // roiCounts may be null. The histogram, timeseries and crosssection objects are
                // used without null checks.
                if (roiCounts != null && roiCounts.isVisible()) {
                    roiCounts.updateCounts();
                }
            }
        };

        SwingUtilities.invokeLater(runner);
    }

    public void shapeSelectionChanged() {
        if (crosssection.getParentFrame() != null) {
            crosssection.shapeSelectionChanged();
        }

        // update timeseries dialog
        if (timeseries.getParentFrame() != null) {
            TimeseriesDialog frame = (TimeseriesDialog) timeseries
                    .getParentFrame();
            frame.selectionChanged();
        }
    }

    public void shapeChangingStopped(LOIShape aShape) {
    }

    public void shapeChanged(LOIShape aShape) {
        if (crosssection.getParentFrame() != null) {
            crosssection.shapeChanged(aShape);
        }

        // update timeseries dialog
        if (timeseries.getParentFrame() != null) {
            TimeseriesDialog frame = (TimeseriesDialog) timeseries
                    .getParentFrame();
            frame.roiChanged(aShape);

        }
    }

    public void shapeAdded(LOIShape aShape) {
        if (roiCounts != null && roiCounts.isVisible()) {
            roiCounts.updateCounts();
        }
    }

    public void shapeDeleted(LOIShape aShape) {
        if (roiCounts != null && roiCounts.isVisible()) {
            roiCounts.updateCounts();
        }
    }

    /* code, routines, non-event actions */


    protected void initializePOIManager() {
        // Needs the volume and all three slice views to exist already. All three views share the
        // same two managers.
        poiManager = new POIManager(volume.getXDim(), volume.getYDim(),
                volume.getZDim(), volume.getXSize(), volume.getYSize(),
                volume.getZSize(), this);
        poiManagerSpecial = new POISpecialManager(volume.getXDim(),
                volume.getYDim(), volume.getZDim(), this);

        axialImage.setPOIManager(poiManager, poiManagerSpecial);
        coronalImage.setPOIManager(poiManager, poiManagerSpecial);
        sagittalImage.setPOIManager(poiManager, poiManagerSpecial);
    }

    // create and set the LOI manager in all slices
    protected void initializeLOIManagers() {
        // Each manager is sized by the number of slices along its view's normal: axial by Z,
        // coronal by Y and sagittal by X.
        loiManagerAxial = new LOIManager(volume.getZDim(),
                0, this);
        loiManagerCoronal = new LOIManager(volume.getYDim(),
                1, this);
        loiManagerSagittal = new LOIManager(volume.getXDim(),
                2, this);

        // Each view gets its own manager first, followed by the other two in axial, coronal,
        // sagittal rotation.
        axialImage.setLOIManager(loiManagerAxial, loiManagerCoronal,
                loiManagerSagittal);
        coronalImage.setLOIManager(loiManagerCoronal, loiManagerSagittal,
                loiManagerAxial);
        sagittalImage.setLOIManager(loiManagerSagittal, loiManagerAxial,
                loiManagerCoronal);

        // The special managers mirror the same sizing and direction codes, but each view receives
        // only its own.
        loiManagerAxialP = new LOISpecialManager(volume.getZDim(),
                0);
        loiManagerCoronalP = new LOISpecialManager(volume.getYDim(),
                1);
        loiManagerSagittalP = new LOISpecialManager(volume.getXDim(),
                2);

        axialImage.setLOISpecialManager(loiManagerAxialP);
        coronalImage.setLOISpecialManager(loiManagerCoronalP);
        sagittalImage.setLOISpecialManager(loiManagerSagittalP);
    }

    // toggle views
    public void toggleSliceViews(boolean ccw) {
        if (isNavigationDisabled())
            return;

        mango.clearActivePolylines();
        boolean mainShow = mainImage.getShowCrosshairs();
        boolean leftShow = lowerImageLeft.getShowCrosshairs();
        boolean rightShow = lowerImageRight.getShowCrosshairs();
        if (!ccw) {
            // Clockwise rotation: main takes lower left, lower left takes lower right, and lower
            // right takes the old main. For example, axial/coronal/sagittal becomes
            // coronal/sagittal/axial.
            ScreenSlice tempScreenSlice = mainImage;
            mainImage = lowerImageLeft;
            lowerImageLeft = lowerImageRight;
            lowerImageRight = tempScreenSlice;

            mainImage.setShowCrosshairs(mainShow);
            lowerImageLeft.setShowCrosshairs(leftShow);
            lowerImageRight.setShowCrosshairs(rightShow);
        } else {
            // Counter-clockwise rotation: main takes lower right, lower left takes the old main,
            // and lower right takes the old lower left. For example, axial/coronal/sagittal
            // becomes sagittal/axial/coronal.
            ScreenSlice tempScreenSlice = lowerImageLeft;
            lowerImageLeft = mainImage;
            mainImage = lowerImageRight;
            lowerImageRight = tempScreenSlice;

            mainImage.setShowCrosshairs(mainShow);
            lowerImageLeft.setShowCrosshairs(leftShow);
            lowerImageRight.setShowCrosshairs(rightShow);
        }

        mainImage.setMainImageState(true, false, false);
        lowerImageLeft.setMainImageState(false, true, false);
        lowerImageRight.setMainImageState(false, false, true);

        // The ruler and angle shapes are moved to the new main direction, so they are drawn on the
        // view now in front.
        if (isShowingRuler()) {
            rulerShape.setSliceDirection(getMainSliceDirection());
        }

        if (isShowingAngle()) {
            angleShape.setSliceDirection(getMainSliceDirection());
        }

        // Sync is called after the views are reassigned, so it reports the new layout.
        if (isSynced()) {
            sync(this, getCurrentCoordinate(), toolBox.getCoordinateType());
        }

        toolBox.updateMouseLabelOutOfBounds();

        calculateScreenSliceTransforms();
        updateScreenSlices();
        updateROISlices();
        crosssection.shapeSelectionChanged();
        updateSurface();
        paintAllSlices();
    }

    public void updateSurfaceShapeVisibility() {
    }

    public void clearPolyLine() {
        if (!isEditingDisabled()) {
            mainImage.clearPolyLine();
            mainImage.repaintInternal();
        }
    }

    // navigation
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
        // Integer division is used, so an odd dimension rounds down (5 gives 2). The result is
        // taken as indices, not millimetres.
        setCurrentCoordinate(new Coordinate(volume.getXDim() / 2,
                volume.getYDim() / 2, volume.getZDim() / 2), true, -1);
    }

    public void moveToOrigin() {
        setCurrentCoordinate(getOrigin(), true, -1);
    }


    public ROI[] getAllUsedROIs() {
        return roiManager.getAllUsedROIs();
    }

    public void setCurrentCoordinate(Coordinate coor, int labelType) {
        setCurrentCoordinate(coor, false, labelType);
    }

    public void setCurrentCoordinate(Coordinate coor) {
        setCurrentCoordinate(coor, false, -1);
    }

    public void setCurrentIndex(Coordinate coor) {
        // Label type 0 together with indexOnly forces the index path.
        setCurrentCoordinate(coor, true, 0);
    }


    public void setCurrentCoordinate(Coordinate coor, boolean indexOnly,
                                     int labelType) {
        // This is a silent no-op for a null coordinate, before all three slice views exist, or
        // while navigation is disabled.
        if (coor == null || axialImage == null || coronalImage == null
                || sagittalImage == null || isNavigationDisabled()) {
            return;
        }

        // Any exception is printed and swallowed, and the caller gets no signal. Slices that were
        // set before the failure keep their new values.
        try {
            // if we can't input labelType, just grab from the toolbox
            if (labelType == -1)
                labelType = toolBox.getCoordinateType();

            // label type 0 is a plain index; anything else is converted from mm via the image origin
            if (labelType != 0 && !indexOnly) {
                Coordinate origin = screenVol.originImage;
                // Millimetres are converted to slice indices about the image origin, with y and z
                // inverted and x not. For example, with sizes of 2, an origin of (10, 20, 30) and
                // coor (4, 6, 8): sagittal is 4/2+10 = 12, coronal is 20-6/2 = 17 and axial is
                // 30-8/2 = 26.
                boolean axi = axialImage.setCurrentSlice((int) Math.round(origin.zInt
                        - coor.zDbl / volume.getZSize()));
                boolean cor = coronalImage.setCurrentSlice((int) Math.round(origin.yInt
                        - coor.yDbl / volume.getYSize()));
                boolean sag = sagittalImage
                        .setCurrentSlice((int) Math.round(coor.xDbl / volume
                                .getXSize() + origin.xInt));

                // A view's crosshair is placed at the other two views' indices. It is only moved
                // when both of those setCurrentSlice calls returned true.
                if (cor && sag) {
                    axialImage.setCrosshairPosition((int) Math.round(coor.xDbl
                            / volume.getXSize() + origin.xInt),
                            (int) Math.round(origin.yInt - coor.yDbl
                                    / volume.getYSize()));
                }

                if (axi && sag) {
                    coronalImage.setCrosshairPosition((int) Math.round(coor.xDbl
                            / volume.getXSize() + origin.xInt),
                            (int) Math.round(origin.zInt - coor.zDbl
                                    / volume.getZSize()));
                }

                if (axi && cor) {
                    sagittalImage.setCrosshairPosition((int) Math.round(origin.yInt
                            - coor.yDbl / volume.getYSize()), (int) Math
                            .round(origin.zInt - coor.zDbl / volume.getZSize()));
                }
            } else {
                // Index path: the coordinate values are rounded straight to slice and crosshair
                // indices, with no origin or voxel size applied.
                boolean axi = axialImage.setCurrentSlice((int) Math.round(coor.zDbl));
                boolean cor = coronalImage.setCurrentSlice((int) Math.round(coor.yDbl));
                boolean sag = sagittalImage.setCurrentSlice((int) Math.round(coor.xDbl));

                if (cor && sag)
                    axialImage.setCrosshairPosition((int) Math.round(coor.xDbl),
                            (int) Math.round(coor.yDbl));

                if (axi && sag)
                    coronalImage.setCrosshairPosition((int) Math.round(coor.xDbl),
                            (int) Math.round(coor.zDbl));

                if (axi && cor)
                    sagittalImage.setCrosshairPosition((int) Math.round(coor.yDbl),
                            (int) Math.round(coor.zDbl));
            }
        } catch (Exception ex) {
            System.err.println("setCurrentCoordinate(): " + ex.getMessage());
        }
    }


    public OverlayManager getOverlayManager() {
        return overlayManager;
    }


    public abstract boolean isTempImage();

    public int getSliceNumberInSliceDirection() {
        // This uses the same axis letter as setOriginalSliceNumber and returns the current index
        // in the view along that axis.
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
}
