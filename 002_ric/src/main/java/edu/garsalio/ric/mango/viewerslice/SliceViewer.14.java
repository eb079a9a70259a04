package edu.garsalio.ric.mango.viewerslice;
import edu.garsalio.ric.mango.Mango;
import edu.garsalio.ric.mango.ViewerController;
import edu.garsalio.ric.mango.core.Capturable;
import edu.garsalio.ric.mango.dialogs.script.Recordable;
import edu.garsalio.ric.mango.dialogs.script.ScriptUtils;
import edu.garsalio.ric.mango.viewerprojection.window.ProjectionFrame;
import edu.garsalio.ric.mango.viewerslice.components.labeleditor.SeriesLabelEditorUser;
import edu.garsalio.ric.mango.viewerslice.core.CurrentVolumeListener;
import edu.garsalio.ric.mango.viewerslice.dialogs.logical.operations.LogicalOpListener;
import edu.garsalio.ric.mango.viewerslice.screen.OverlayManager;
import edu.garsalio.ric.mango.viewerslice.screen.ScreenSlice;
import edu.garsalio.ric.mango.viewerslice.screen.ScreenVolume;
import edu.garsalio.ric.mango.viewersurface.operations.io.SurfaceIOListener;
import edu.garsalio.ric.mango.window.Toolbox;
import edu.garsalio.ric.roi.MetadataUser;
import edu.garsalio.ric.roi.ROI;
import edu.garsalio.ric.roi.ROILabelUser;
import edu.garsalio.ric.roi.lines.LineListener;
import edu.garsalio.ric.roi.lines.LineUser;
import edu.garsalio.ric.roi.lines.display.LOIShape;
import edu.garsalio.ric.roi.mask.Mask;
import edu.garsalio.ric.roi.mask.clipboard.ROIClipboardUser;
import edu.garsalio.ric.roi.mask.manager.ROIListener;
import edu.garsalio.ric.roi.mask.manager.ROIManager;
import edu.garsalio.ric.roi.mask.manager.ROIUser;
import edu.garsalio.ric.roi.points.POI;
import edu.garsalio.ric.roi.points.PointListener;
import edu.garsalio.ric.roi.points.PointUser;
import edu.garsalio.ric.utilities.SwingWidgetUtilities;
import edu.garsalio.ric.volume.Coordinate;
import edu.garsalio.ric.volume.ImageVolume;
import edu.garsalio.ric.volume.LabelListener;
import edu.garsalio.ric.volume.Volume;
import edu.garsalio.ric.volume.VolumeData;
import edu.garsalio.ric.volume.VolumeListener;
import edu.garsalio.ric.volume.VolumeUser;
import edu.garsalio.ric.volume.operations.OperationListener;
import edu.garsalio.ric.volume.operations.range.Range;
import java.awt.dnd.DropTargetListener;
import java.awt.event.KeyListener;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import javax.swing.JPanel;

public class SliceViewer extends JPanel
        implements Capturable, DropTargetListener, KeyListener, LabelListener, LineListener, LineUser,
        MetadataUser, OperationListener, PointListener, PointUser, ROIClipboardUser, ROILabelUser, ROIListener,
        ROIUser, Recordable, SeriesLabelEditorUser, VolumeUser, VolumeManager, ViewerController, LogicalOpListener,
        VolumeListener, SurfaceIOListener {
    private final List<CurrentVolumeListener> currentVolumeListeners;

    private Mango mango;

    private OverlayManager overlayManager;
    private ProjectionFrame projection;
    private ROIManager roiManager;
    private ScreenSlice axialImage, coronalImage, sagittalImage;
    private ScreenVolume baseScreenVolume, currentScreenVolume;
    private Toolbox toolBox;
    private URI loadedURI;
    private Volume volume;
    private VolumeData volData;
    private boolean imageLoaded;
    private boolean navigationDisabled;
    private boolean voxelDisplayMode;
    private double zoomFactor;
    private int orientationCertainty;
    private int panAmountX, panAmountY, panAmountZ;
    private int panLocX, panLocY, panLocZ;

    protected boolean orthoWide;

    protected ScreenSlice lowerImageLeft, lowerImageRight, mainImage;

    /**
     * @param coor
     * @param indexOnly
     * @param labelTypeVal coordinate type, or -1 to use the toolbox's current coordinate type
     */
    public void setCurrentCoordinate(final Coordinate coor, final boolean indexOnly, final int labelTypeVal) {
        // Silently ignored when the coordinate is null, any of the three views is missing, or
        // navigation is disabled.
        if (coor == null || axialImage == null || coronalImage == null || sagittalImage == null || isNavigationDisabled())
            return;

        boolean axi, cor, sag;

        int labelType = labelTypeVal;

        // -1 defers to the toolbox's current coordinate type.
        if (labelType == -1)
            labelType = toolBox.getCoordinateType();

        // The millimetre path runs only when the label type is non-zero and indexOnly is false.
        // Type 0, or indexOnly, treats the coordinate as voxel indices.
        if (labelType != 0 && !indexOnly) // mm
        {
            final Coordinate origin = baseScreenVolume.getOrigin();

            // Millimetre coordinates become slice indices by dividing by voxel size and offsetting
            // from the origin. Y and Z are subtracted from the origin and X is added, so Y and Z
            // run opposite to their index direction. Example: origin.zInt 40, coor.zDbl 10, Z size
            // 2 gives axial slice 40 - 5 = 35.
            axi = axialImage.setCurrentSlice((int) Math.round(origin.zInt - coor.zDbl / volume.getZSize()));
            cor = coronalImage.setCurrentSlice((int) Math.round(origin.yInt - coor.yDbl / volume.getYSize()));
            sag = sagittalImage.setCurrentSlice((int) Math.round(coor.xDbl / volume.getXSize() + origin.xInt));

            // Each view's crosshair moves only when setCurrentSlice returned true for both of the
            // other two views. Axial takes (x, y), coronal (x, z) and sagittal (y, z).
            if (cor && sag)
                axialImage.setCrosshairPosition((int) Math.round(coor.xDbl / volume.getXSize() + origin.xInt),
                        (int) Math.round(origin.yInt - coor.yDbl / volume.getYSize()));

            if (axi && sag)
                coronalImage.setCrosshairPosition((int) Math.round(coor.xDbl / volume.getXSize() + origin.xInt),
                        (int) Math.round(origin.zInt - coor.zDbl / volume.getZSize()));

            if (axi && cor)
                sagittalImage.setCrosshairPosition((int) Math.round(origin.yInt - coor.yDbl / volume.getYSize()),
                        (int) Math.round(origin.zInt - coor.zDbl / volume.getZSize()));
        } else // index
        {
            axi = axialImage.setCurrentSlice((int) Math.round(coor.zDbl));
            cor = coronalImage.setCurrentSlice((int) Math.round(coor.yDbl));
            sag = sagittalImage.setCurrentSlice((int) Math.round(coor.xDbl));

            if (cor && sag)
                axialImage.setCrosshairPosition((int) Math.round(coor.xDbl), (int) Math.round(coor.yDbl));

            if (axi && sag)
                coronalImage.setCrosshairPosition((int) Math.round(coor.xDbl), (int) Math.round(coor.zDbl));

            if (axi && cor)
                sagittalImage.setCrosshairPosition((int) Math.round(coor.yDbl), (int) Math.round(coor.zDbl));
        }

        // These refreshes run even when no slice actually changed.
        updateScreenSliceTransforms();
        updateSurface();
        toolBox.updateMouseLabelInfo();
    }

    public void setCurrentIndex(final Coordinate coor) {
        // indexOnly already forces the index path, so the label type of 0 does not matter here.
        setCurrentCoordinate(coor, true, 0);
    }

    public void setCurrentOverlay(final Volume vol) {
        // This viewer is made current first so the toolbox's button choice applies to it.
        if (!mango.isCurrentViewer(this))
            setAsCurrentViewer();

        final int index = overlayManager.getIndex(vol);
        // Toolbox overlay buttons are one higher than the overlay manager's index, so overlay 0
        // selects button 1. setCurrentVolumeIndex passes its index through unchanged.
        toolBox.doOverlayButtonChosen(index + 1);
    }

    /**
     * Calculates panning distance to move to new location for supplied dimension.
     * 
     * @param xLoc
     * @param yLoc
     * @param sliceDirection direction to calculate new location; 0 (axial), 1 (coronal) or 2 (sagittal)
     */
    public void setCurrentPanLocation(final int xLoc, final int yLoc, final int sliceDirection) {
        // Panning takes effect only when zoomed in; at a zoom factor of 1 or less the call does
        // nothing. The amount grows by the distance from the stored pan location, and the axis not
        // visible in the view is reset to 0. Example: panLocX 100, xLoc 110 adds 10 to panAmountX.
        if (zoomFactor > 1) {
            if (sliceDirection == 0) {
                panAmountX += xLoc - panLocX;
                panAmountY += yLoc - panLocY;
                panAmountZ = 0;
            } else if (sliceDirection == 1) {
                panAmountX += xLoc - panLocX;
                panAmountY = 0;
                panAmountZ += yLoc - panLocZ;
            } else if (sliceDirection == 2) {
                panAmountX = 0;
                // In the sagittal view, screen x corresponds to the volume's Y axis, so it is
                // measured against panLocY.
                panAmountY += xLoc - panLocY;
                panAmountZ += yLoc - panLocZ;
            }

            axialImage.updateTransforms();
            coronalImage.updateTransforms();
            sagittalImage.updateTransforms();

            updateViewer();
        }
    }

    public void setCurrentPosition(final Coordinate coor) {
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                setCurrentIndex(coor);
            }
        };

        SwingWidgetUtilities.invokeAndWaitSafely(runnable);
    }

    public void setCurrentScreenVolume(final ScreenVolume screenVolume) {
        // Assigned before notifying, so listeners that query the current screen volume see the new
        // one.
        currentScreenVolume = screenVolume;

        List<CurrentVolumeListener> copy = null;

        // Notification runs while holding the lock but iterates a copy. The lock is reentrant, so
        // a listener that adds or removes itself on this thread changes the original list, not the
        // list being iterated.
        synchronized (currentVolumeListeners) {
            copy = new ArrayList<CurrentVolumeListener>(currentVolumeListeners);

            for (final CurrentVolumeListener l : copy)
                l.currentVolumeChanged();
        }
    }

    public void setCurrentSeriesPoint(final int seriesIndex) {
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                setCurrentTimepoint(seriesIndex);
            }
        };

        SwingWidgetUtilities.invokeAndWaitSafely(runnable);
    }

    public void setCurrentTimepoint(final int val) {
        setCurrentTimepoint(val, null);
    }

    /**
     * @param val timepoint to show
     * @param iv volume to change, or null for the current screen volume
     */
    public void setCurrentTimepoint(final int val, final ImageVolume iv) {
        Volume volume = null;

        // Recorded before the range check, so an out-of-range value is still written to the script
        // even though nothing changes.
        recordAction("setCurrentSeriesPoint", new String[] { String.valueOf(val) });

        if (iv == null)
            volume = getCurrentScreenVolume().getVolume();
        else
            volume = (Volume) iv;

        // Values outside 0..numTimepoints-1 are ignored without error.
        if (val >= 0 && val < volume.getNumTimepoints()) {
            volume.setCurrentTimepoint(val);

            // Only overlays need their timeseries reconciled; the base volume is left alone.
            if (getBaseVolume() != volume)
                reconcileOverlayTimeseries(findOverlay(volume));

            forceImageUpdate();

            updateScreenSlices();

            if (roiManager.isUsing4dROI())
                updateROISlices();

            updateSyncSeries();
            toolBox.setMouseLabelInfoIncrement(3, 0);
        }
    }

    public void setCurrentVolumeIndex(final int index) {
        SwingWidgetUtilities.invokeAndWaitSafely(new Runnable() {
            @Override
            public void run() {
                mango.getToolBox().doOverlayButtonChosen(index);
            }
        });
    }

    public void setDisplayRangeToImageRange(final ImageVolume volume, final boolean entireSeries) {
        // In global mode the base image takes the global range instead of its own.
        if (toolBox.isGlobal() && findOverlay((Volume) volume).isBaseImage())
            toolBox.updateGlobalRange();
        else {
            Range op;
            final Volume vol = (Volume) volume;

            if (entireSeries)
                op = vol.findRangeSeries();
            else
                op = vol.findRangeVolume();

            final ScreenVolume screenVol = findOverlay(vol);

            // A volume with no matching overlay is updated against the base screen volume.
            vol.updateMaxMin(screenVol != null ? screenVol : baseScreenVolume, op, true);
        }
    }

    public void setHistogramAlpha(final int val) {
        axialImage.setHistogramAlpha(val);
        coronalImage.setHistogramAlpha(val);
        sagittalImage.setHistogramAlpha(val);
    }

    public void setHistogramOverlayState(final boolean bool) {
        axialImage.setHistogramState(bool);
        coronalImage.setHistogramState(bool);
        sagittalImage.setHistogramState(bool);
    }

    public void setImageLoaded(final boolean bool) {
        imageLoaded = bool;
    }

    @Deprecated
    public void setImageOrigin(final Coordinate coor) {
        volume.setOrigin(coor);
    }

    public void setLabel(final ROI roi, final String label) {
        recordAction("setLabel", new String[] { getScriptObjectName() + ".roiData.allROIs",
                ScriptUtils.convertString(label) },
                true);

        // Mask labels are set through the ROI manager by colour, not on the ROI object itself.
        if (roi instanceof Mask) {
            roiManager.setLabel(roi.getColor(), label);
        } else if (roi instanceof LOIShape) {
            final LOIShape line = (LOIShape) roi;
            line.setName(label);

            // Only the line manager for the line's own slice direction is marked dirty so it
            // redraws with the new name.
            final int dir = line.getSliceDirection();

            // Make sure it updates
            if (dir == 0)
                getLOIManagerAxial().setDirty(true);
            else if (dir == 1)
                getLOIManagerCoronal().setDirty(true);
            else if (dir == 2)
                getLOIManagerSagittal().setDirty(true);

            labelChanged();
        } else if (roi instanceof POI) {
            final POI point = (POI) roi;
            point.setName(label);
            getPOIManager().setDirty(true);
            labelChanged();
        }

        // Labels are switched on for every call, including ROI types not handled above.
        setShowLabels(true);
    }

    public void setLoadedURI(final URI uri) {
        loadedURI = uri;
    }

    /**
     * Only the other two views' crosshairs are recomputed from the current slice numbers; the
     * lower-left view's own crosshair is left as is.
     */
    public void setLowerLeftSliceNumber(final int sliceNum) {
        lowerImageLeft.setCurrentSlice(sliceNum);

        if (getLowerLeftSliceType() == 0) // axial
        {
            coronalImage.setCrosshairPosition(sagittalImage.getCurrentSlice(), axialImage.getCurrentSlice());
            sagittalImage.setCrosshairPosition(coronalImage.getCurrentSlice(), axialImage.getCurrentSlice());
        } else if (getLowerLeftSliceType() == 1) // coronal
        {
            axialImage.setCrosshairPosition(sagittalImage.getCurrentSlice(), coronalImage.getCurrentSlice());
            sagittalImage.setCrosshairPosition(coronalImage.getCurrentSlice(), axialImage.getCurrentSlice());
        } else if (getLowerLeftSliceType() == 2) // sagittal
        {
            axialImage.setCrosshairPosition(sagittalImage.getCurrentSlice(), coronalImage.getCurrentSlice());
            coronalImage.setCrosshairPosition(sagittalImage.getCurrentSlice(), axialImage.getCurrentSlice());
        }
    }

    public void setLowerRightSliceNumber(final int sliceNum) {
        lowerImageRight.setCurrentSlice(sliceNum);

        if (getLowerRightSliceType() == 0) // axial
        {
            coronalImage.setCrosshairPosition(sagittalImage.getCurrentSlice(), axialImage.getCurrentSlice());
            sagittalImage.setCrosshairPosition(coronalImage.getCurrentSlice(), axialImage.getCurrentSlice());
        } else if (getLowerRightSliceType() == 1) // coronal
        {
            axialImage.setCrosshairPosition(sagittalImage.getCurrentSlice(), coronalImage.getCurrentSlice());
            sagittalImage.setCrosshairPosition(coronalImage.getCurrentSlice(), axialImage.getCurrentSlice());
        } else if (getLowerRightSliceType() == 2) // sagittal
        {
            axialImage.setCrosshairPosition(sagittalImage.getCurrentSlice(), coronalImage.getCurrentSlice());
            coronalImage.setCrosshairPosition(sagittalImage.getCurrentSlice(), axialImage.getCurrentSlice());
        }
    }

    /**
     * Sets the new main slice type
     * 
     * @param sliceType
     */
    public void setMainSliceDirection(final int sliceType) {
        // Re-setting the current direction does nothing.
        if (mainImage.getSliceDirection() != sliceType) {
            boolean mainShow, leftShow, rightShow;

            // Remember old crosshair settings
            mainShow = mainImage.isShowCrosshairs();
            leftShow = lowerImageLeft.isShowCrosshairs();
            rightShow = lowerImageRight.isShowCrosshairs();

            // Layouts: 0 puts axial in the main position with coronal left and sagittal right. 1
            // puts coronal main with sagittal and axial. Any other value puts sagittal main with
            // axial and coronal.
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

            // Copy old crosshair settings
            mainImage.setShowCrosshairs(mainShow);
            lowerImageLeft.setShowCrosshairs(leftShow);
            lowerImageRight.setShowCrosshairs(rightShow);

            mainImage.setMainImageState(true, false, false);
            lowerImageLeft.setMainImageState(false, true, false);
            lowerImageRight.setMainImageState(false, false, true);

            calculateScreenSliceTransforms();
            toolBox.updateMouseLabelOutOfBounds();

            calculateScreenSliceTransforms();
            updateScreenSlices();
            updateROISlices();
            repaint();
        }
    }

    /**
     * This method allows the main slice number to be externally forced to change. Only allows it to change if the new
     * slice number is different than the current slice number. It will keep pairwise comparison synchronized, but takes
     * no other action.
     * 
     * @param sliceNum
     * @return true if the slice was changed
     */
    public boolean setMainSliceNumber(final int sliceNum) {
        boolean changed = false;

        // Sync and repaint happen only when the slice differs and setCurrentSlice accepted it.
        if (sliceNum != mainImage.getCurrentSlice()) {
            changed = mainImage.setCurrentSlice(sliceNum);

            if (changed) {
                if (getMainSliceType() == 0) // axial
                {
                    coronalImage.setCrosshairPosition(sagittalImage.getCurrentSlice(), axialImage.getCurrentSlice());
                    sagittalImage.setCrosshairPosition(coronalImage.getCurrentSlice(), axialImage.getCurrentSlice());
                } else if (getMainSliceType() == 1) // coronal
                {
                    axialImage.setCrosshairPosition(sagittalImage.getCurrentSlice(), coronalImage.getCurrentSlice());
                    sagittalImage.setCrosshairPosition(coronalImage.getCurrentSlice(), axialImage.getCurrentSlice());
                } else if (getMainSliceType() == 2) // sagittal
                {
                    axialImage.setCrosshairPosition(sagittalImage.getCurrentSlice(), coronalImage.getCurrentSlice());
                    coronalImage.setCrosshairPosition(sagittalImage.getCurrentSlice(), axialImage.getCurrentSlice());
                }

                repaint();
                updateSync();
            }
        }

        return changed;
    }

    public void setMainSlicePosition(final int sliceNum) {
        setMainSliceNumber(sliceNum);
    }

    public void setMenuOption(final String name, final boolean value) {
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Names are matched exactly and case-sensitively. The display layout options
                // ignore value. Any other name is clicked as a menu item by that text.
                if (name.equals("Orientation"))
                    setViewOptionOrientation(value);
                else if (name.equals("Ruler"))
                    setViewOptionRuler(value);
                else if (name.equals("Angle"))
                    setViewOptionAngle(value);
                else if (name.equals("Main Crosshairs"))
                    setViewOptionMainCrosshairs(value);
                else if (name.equals("Lower Crosshairs"))
                    setViewOptionLowerCrosshairs(value);
                else if (name.equals("ROI Edge"))
                    setViewOptionROIEdge(value);
                else if (name.equals("ROI Mask"))
                    setViewOptionROIMask(value);
                else if (name.equals("ROI Slice Stats"))
                    setViewOptionROIStats(value);
                else if (name.equals("Labels"))
                    setViewOptionLabels(value);
                else if (name.equals("Current Overlay"))
                    setViewOptionShowCurrentOverlay(value);
                else if (name.equals("All Overlays"))
                    setViewOptionShowAllOverlays(value);
                else if (name.equals("Slice"))
                    setViewOptionDisplaySlice();
                else if (name.equals("Orthogonal (Wide)"))
                    setViewOptionDisplayOrthoWide();
                else if (name.equals("Orthogonal (Tall)"))
                    setViewOptionDisplayOrthoTall();
                else
                    // Any other menu item is clicked by name
                    doClickMenuItem(name);
            }
        };

        SwingWidgetUtilities.invokeAndWaitSafely(runnable);
    }

    public void setMetaKeyMode(final boolean on) {
        // In ROI mode, turning the meta key on changes nothing; turning it off always clears the
        // keyboard mode.
        if (on) {
            if (!isROIMode()) {
                toolBox.setSelectionMode(1);
                setSpecialNavFunctionPrimed(true);
            }
        } else
            clearKeyboardMode();
    }

    public void setNavigationDisabled(final boolean bool) {
        navigationDisabled = bool;
    }

    public void setNavigationDisabledState(final boolean bool) {
        setNavigationDisabled(bool);
    }

    public void setNotes(final String text) {
        volume.setImageDescription(text);

        updateViewer();
    }

    public void setOrientationCertainty(final int val) {
        orientationCertainty = val;
    }

    /**
     * Unlike setOriginTo, this also refreshes the volume data's origin.
     */
    public void setOrigin(final Coordinate origin) {
        volume.setOrigin(origin);
        volData.updateOrigin();
    }

    /**
     * Sets the slice number to the supplied number, relative to the image's original orientation
     * 
     * @param sliceNum Slice number, relative to the image's original orientation
     */
    public void setOriginalSliceNumber(final int sliceNum) {
        // The third character of the orientation string names the slice axis. 'X' selects
        // sagittal, 'Y' selects coronal, and anything else selects axial. The string must have at
        // least three characters.
        final char sliceDir = volume.getOrientationString().charAt(2);

        if (sliceDir == 'X')
            setSagittalSliceNumber(sliceNum);
        else if (sliceDir == 'Y')
            setCoronalSliceNumber(sliceNum);
        else
            setAxialSliceNumber(sliceNum);

        updateViewer();
    }

    public void setOriginTo(final Coordinate coor) {
        volume.setOrigin(coor);
    }

    public void setOrthoWide(final boolean orthoWide) {
        this.orthoWide = orthoWide;
    }

    public void setOverlayGroupScreenMax(final double val) {
        final ScreenVolume[] overlays = overlayManager.getAllOverlays();

        // The overlay array may hold null slots, which are skipped.
        for (final ScreenVolume overlay : overlays)
            if (overlay != null)
                overlay.setScreenMax(val);
    }

    public void setOverlayGroupScreenMin(final double val) {
        final ScreenVolume[] overlays = overlayManager.getAllOverlays();

        for (final ScreenVolume overlay : overlays)
            if (overlay != null)
                overlay.setScreenMin(val);
    }

    public void setPanAmountX(final int val) {
        panAmountX = val;
    }

    public void setPanAmountY(final int val) {
        panAmountY = val;
    }

    public void setPanAmountZ(final int val) {
        panAmountZ = val;
    }

    public void setPixelMode(final boolean on) {
        voxelDisplayMode = on;

        // The image is forced to update before the slices redraw, so they pick up the new voxel
        // display mode.
        forceImageUpdate();

        updateScreenSlices();
    }

    public void setPreviewPosition(final int startX, final int sizeX, final int startY, final int sizeY,
            final int startZ,
            final int sizeZ, final double sliceSizeX, final double sliceSizeY, final double sliceSizeZ) {
        final double xSize = volume.getXSize();
        final double ySize = volume.getYSize();
        final double zSize = volume.getZSize();

        // Slice units are converted to voxel indices by slice size over voxel size. Example:
        // startX 10, sliceSizeX 2.0, xSize 1.0 gives xStart 20. The start and length are rounded
        // separately, so sizeX 5 gives xEnd 20 + 10 = 30.
        final int xStart = (int) Math.round(startX * sliceSizeX / xSize);
        final int yStart = (int) Math.round(startY * sliceSizeY / ySize);
        final int zStart = (int) Math.round(startZ * sliceSizeZ / zSize);

        final int xEnd = xStart + (int) Math.round(sizeX * sliceSizeX / xSize);
        final int yEnd = yStart + (int) Math.round(sizeY * sliceSizeY / ySize);
        final int zEnd = zStart + (int) Math.round(sizeZ * sliceSizeZ / zSize);

        // Each view gets the two axes it shows: axial (x, y), coronal (x, z), sagittal (y, z).
        axialImage.setPreviewPosition(xStart, xEnd, yStart, yEnd, sliceSizeX);
        coronalImage.setPreviewPosition(xStart, xEnd, zStart, zEnd, sliceSizeZ);
        sagittalImage.setPreviewPosition(yStart, yEnd, zStart, zEnd, sliceSizeY);
    }

    public void setProjection(final ProjectionFrame projection) {
        this.projection = projection;
    }

    @Override
    public void setRoiColor(final int color) {
        // Forwards to setROIColor, whose name differs from this method's only in case.
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                setROIColor(color);
            }
        };

        SwingWidgetUtilities.invokeAndWaitSafely(runnable);
    }
}
