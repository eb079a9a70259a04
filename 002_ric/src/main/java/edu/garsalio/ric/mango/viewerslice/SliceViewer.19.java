package edu.garsalio.ric.mango.viewerslice;
import edu.garsalio.ric.mango.Mango;
import edu.garsalio.ric.mango.ViewerController;
import edu.garsalio.ric.mango.components.progressbar.ProgressBar;
import edu.garsalio.ric.mango.core.Capturable;
import edu.garsalio.ric.mango.dialogs.script.Recordable;
import edu.garsalio.ric.mango.viewerslice.components.labeleditor.SeriesLabelEditorUser;
import edu.garsalio.ric.mango.viewerslice.dialogs.cluster.roi.ClusterROIAnalysisTool;
import edu.garsalio.ric.mango.viewerslice.dialogs.histogram.HistogramPanel;
import edu.garsalio.ric.mango.viewerslice.dialogs.logical.operations.LogicalOpListener;
import edu.garsalio.ric.mango.viewerslice.dialogs.transform.EditTransformTool;
import edu.garsalio.ric.mango.viewerslice.keyboard.KeyboardMap;
import edu.garsalio.ric.mango.viewerslice.screen.OverlayManager;
import edu.garsalio.ric.mango.viewerslice.screen.ScreenSlice;
import edu.garsalio.ric.mango.viewerslice.screen.ScreenVolume;
import edu.garsalio.ric.mango.viewerslice.window.ViewerFrame;
import edu.garsalio.ric.mango.viewerslice.window.ViewerWindowManager;
import edu.garsalio.ric.mango.viewersurface.SurfaceViewer;
import edu.garsalio.ric.mango.viewersurface.operations.io.SurfaceIOListener;
import edu.garsalio.ric.mango.window.Toolbox;
import edu.garsalio.ric.roi.MetadataUser;
import edu.garsalio.ric.roi.ROILabelUser;
import edu.garsalio.ric.roi.lines.LineListener;
import edu.garsalio.ric.roi.lines.LineUser;
import edu.garsalio.ric.roi.mask.clipboard.ROIClipboardUser;
import edu.garsalio.ric.roi.mask.manager.ROIListener;
import edu.garsalio.ric.roi.mask.manager.ROIManager;
import edu.garsalio.ric.roi.mask.manager.ROIUser;
import edu.garsalio.ric.roi.points.PointListener;
import edu.garsalio.ric.roi.points.PointUser;
import edu.garsalio.ric.roi.points.manager.POIManager;
import edu.garsalio.ric.utilities.AppLogger;
import edu.garsalio.ric.utilities.JVMUtilities;
import edu.garsalio.ric.utilities.SwingWidgetUtilities;
import edu.garsalio.ric.visualization.surface.primitives.Shape;
import edu.garsalio.ric.visualization.surface.primitives.Surface;
import edu.garsalio.ric.volume.Coordinate;
import edu.garsalio.ric.volume.ImageBounds;
import edu.garsalio.ric.volume.LabelListener;
import edu.garsalio.ric.volume.Volume;
import edu.garsalio.ric.volume.VolumeListener;
import edu.garsalio.ric.volume.VolumeUser;
import edu.garsalio.ric.volume.operations.OperationListener;
import edu.garsalio.ric.volume.operations.range.Range;
import java.awt.dnd.DropTargetListener;
import java.awt.event.KeyListener;
import java.io.File;
import java.util.Vector;
import javax.swing.JPanel;

public class SliceViewer extends JPanel implements Capturable, DropTargetListener, KeyListener, LabelListener, LineListener, LineUser, MetadataUser, OperationListener, PointListener, PointUser, ROIClipboardUser, ROILabelUser, ROIListener, ROIUser, Recordable, SeriesLabelEditorUser, LogicalOpListener, SurfaceIOListener, ViewerController, VolumeListener, VolumeManager, VolumeUser {

    private ClusterROIAnalysisTool clusterROIAnalysis;
    private EditTransformTool transformManualPanel;
    private File roiFileGZIP;
    private HistogramPanel histogram;
    private POIManager poiManager;
    private ROIManager roiManager;
    private ScreenVolume baseScreenVolume;
    private ProgressBar pbIndeterminate;
    private ViewerFrame frame;
    private ViewerWindowManager windowManager;

    private Mango mango;
    private OverlayManager overlayManager;

    private ScreenSlice axialImage;
    private ScreenSlice coronalImage;
    private ScreenSlice sagittalImage;

    private Toolbox toolBox;
    private Volume volume;

    private SurfaceViewer surfaceRender;

    private boolean closeOnSave;
    private boolean isTempImage;
    private boolean loadNextAfterRevert;
    private boolean overlayWillBeSaved;
    private boolean revertingToSaved;
    private boolean roiManagerWillBeSaved;
    private boolean volumeWillBeReloaded;
    private boolean volumeWillBeSaved;

    /**
     * <b>JOB:</b> Tells SliceViewer that the reloading of the volume has been
     * finished (either successfully or unsuccessfully). If the reloading was
     * successful, then it resets the current overlay and reinitializes the
     * viewer.
     *
     * <p>
     * <b>IMPORTANT:</b> this method may be invoked outside the event dispatch
     * thread, so the work is handed over to it.
     *
     * @param success boolean of whether the data was loaded successfully or not
     */
    @Override
    public void volumeReloaded(boolean success) {

        Runnable runner = new Runnable() {
            @Override
            public void run() {
                if (success) {

                    useTransform(false);
                    setCurrentOverlay(0);
                    reinitializeViewer();

                    // A display range counts only if max is strictly greater than min. Otherwise
                    // the image's own min and max are used.
                    if (volume.getDisplayMax() > volume.getDisplayMin()) {
                        baseScreenVolume.setScreenMin(volume.getDisplayMin());
                        baseScreenVolume.setScreenMax(volume.getDisplayMax());
                    } else {
                        baseScreenVolume.setScreenMin(volume.getImageMin());
                        baseScreenVolume.setScreenMax(volume.getImageMax());
                    }
                    baseScreenVolume.setURI(getLoadedURI());
                    updateTransformMode();
                    toolBox.updateCurrentState();
                    updateViewer();

                    mango.updateImageBrowser(getLoadedFile());
                }

                // This cleanup runs whether or not the reload succeeded, so loading of the next
                // viewer always continues.
                endIndeterminateProgressBar();
                updateFrameMenu();
                volumeWillBeReloaded = false;
                mango.loadNextViewer();

            }
        };
        SwingWidgetUtilities.invokeLaterSafely(runner);
    }

    /**
     * <b>JOB:</b> Tells the viewer that the volume has been loaded (either
     * successfully or unsuccessfully) due to a Revert to Saved maneuver. The
     * viewer will then refresh its display range and slices.
     *
     * <p>
     * <b>IMPORTANT:</b> this method may be invoked outside the event dispatch
     * thread, so the work is handed over to it.
     *
     * @param success boolean of whether the data was loaded successfully or not
     */
    @Override
    public void volumeRevertedToSaved(boolean success) {
        Runnable runner = new Runnable() {
            @Override
            public void run() {
                if (success) {
                    // The reloaded volume is re-bound to this viewer and to the toolbox's progress
                    // reporting before its range is read.
                    volume.setUser(SliceViewer.this);
                    volume.setProgressBarListener(toolBox);

                    // A display range counts only if max is strictly greater than min. Otherwise
                    // the image's own min and max are used.
                    if (volume.getDisplayMax() > volume.getDisplayMin()) {
                        baseScreenVolume.setScreenMin(volume.getDisplayMin());
                        baseScreenVolume.setScreenMax(volume.getDisplayMax());
                    } else {
                        baseScreenVolume.setScreenMin(volume.getImageMin());
                        baseScreenVolume.setScreenMax(volume.getImageMax());
                    }
                    baseScreenVolume.updateScreenRatio();

                    updateScreenSlices();
                    toolBox.updateCurrentState();

                    // If the range is still empty after the fallback, revertingToSaved stays true
                    // while the range is computed asynchronously. Every other path clears it here.
                    if (baseScreenVolume.getScreenMax() <= baseScreenVolume.getScreenMin()) {
                        volume.findRangeVolumeAsync(baseScreenVolume);
                    } else {
                        revertingToSaved = false;
                    }
                } else {
                    revertingToSaved = false;
                }

                endIndeterminateProgressBar();
                updateWindowTitle();
                updateFrameMenu();
                setNavigationDisabled(false);
                // The flag is cleared after loading the next viewer, so each revert loads at most
                // one more viewer.
                if (loadNextAfterRevert) {
                    mango.loadNextViewer();
                    loadNextAfterRevert = false;
                }
            }
        };
        SwingWidgetUtilities.invokeLaterSafely(runner);
    }

    /**
     * <b>JOB:</b> Tells the viewer that the specified volume has been saved (or
     * not). If the viewer has more overlays to save, then it tells them to
     * save. If it has no more overlays to save, then it will save the ROI,
     * close the viewer or reload the image, removing the given overlay when
     * necessary.
     *
     * @param vol the volume that was saved
     * @param success whether the saving was successful, true or false
     * @param doReload whether to re-load the image, if success = true
     * @param pb the ProgressBar shown during the save
     * @param overlayToClear the overlay volume to remove before reloading
     * @param isCopy whether the volume is being used as a copy of the
     * SliceViewer's data
     * @param sameThread whether the UI updates are to be waited for on the
     * event dispatch thread
     */
    @Override
    public void volumeSaved(final Volume vol, boolean success, boolean doReload, final ProgressBar pb, Volume overlayToClear, boolean isCopy, boolean sameThread) {
        // A copy of the viewer's data never triggers a reload or closes the viewer, even if the
        // caller asked for either.
        doReload = doReload & !isCopy;
        closeOnSave = closeOnSave & !isCopy;
        isTempImage = false;
        volumeWillBeSaved = false;

        // A reload is scheduled only when it was requested for a non-copy and the save succeeded.
        volumeWillBeReloaded = doReload & success;

        // The overlay-save chain continues only while something is left to save. Saving the base
        // volume starts the overlays, and saving an overlay continues only if
        // findNextOverlayToSave finds one after it. After the last overlay the flag drops, so
        // control falls through to the ROI, close or reload branches.
        overlayWillBeSaved = overlayWillBeSaved & (vol == volume ? true : this.findNextOverlayToSave(vol) != null);

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                setNavigationDisabled(false);
                if (pb != null) {
                    pb.setIndeterminateMode(false);
                    pb.setValue(pb.getMax());
                }
                endIndeterminateProgressBar();
            }
        };

        // With sameThread the progress reset waits on the event dispatch thread before the next
        // save step runs on this thread. Otherwise it is only queued and may run after the steps
        // below.
        if (sameThread) {
            SwingWidgetUtilities.invokeAndWaitSafely(runnable);
        } else {
            SwingWidgetUtilities.invokeLaterSafely(runnable);
        }

        // The steps run in a fixed order: pending overlays, then the ROI file, then closing, then
        // reloading. Only one of them runs per callback; if none is pending, only the image
        // browser is refreshed.
        if (success) {
            if (overlayWillBeSaved) {
                if (vol == volume) {
                    saveOverlays(sameThread);
                } else {
                    saveNextOverlay(findNextOverlayToSave(vol), sameThread);
                }
            } else if (roiManagerWillBeSaved) {
                saveROI(null, -1, sameThread);
            } else if (closeOnSave) {
                this.cleanUp();
            } else if (volumeWillBeReloaded) {
                mango.addToRecentFilesList(getLoadedFile().toURI());
                if (overlayToClear != null) {
                    removeOverlay(overlayManager.getOverlay(overlayToClear));
                }
                reloadImage(getLoadedURI(), pb);
            } else {
                mango.updateImageBrowser(getLoadedFile());
            }
        } else {
            // Clearing the exiting state stops cleanUp from moving on to closeNextViewer after a
            // failed save.
            mango.clearIsExiting();
            showErrorDialog("There was a problem saving the image!", "Error");
        }

        runnable = new Runnable() {
            @Override
            public void run() {
                updateFrameMenu();
                frame.updateSeriesManager();
            }
        };
        
        if (sameThread) {
            SwingWidgetUtilities.invokeAndWaitSafely(runnable);
        } else {
            SwingWidgetUtilities.invokeLaterSafely(runnable);
        }
    }

    /**
     * <b>JOB:</b> Updates the display range and related viewer state whenever
     * the current timepoint of a volume changes.
     *
     * @param volume the volume whose timepoint changed
     */
    @Override
    public void volumeTimepointChanged(Volume volume) {
        // The range is recomputed only for the base volume, and not when the toolbox pins a fixed
        // range for the timeseries.
        if (!toolBox.isUsingFixedTimeseriesRange() && baseScreenVolume.getVolume() == volume) {
            // The bounds are narrowed to the current timepoint only.
            final ImageBounds ib = getMainScreenSliceBounds();
            ib.setRangeT(volume.getCurrentTimepoint(), volume.getCurrentTimepoint());
            
            //we only look for range change not in other timepoints
            final Range op = volume.findRangeInBounds(ib);
            
            final double[] range = Volume.findDisplayRange(op.getMax());
            
            double screenMin = range[0];
            double screenMax = range[1];

            baseScreenVolume.setScreenMin(screenMin);
            baseScreenVolume.setScreenMax(screenMax);
            baseScreenVolume.updateScreenRatio();
            
            toolBox.updateCurrentState();
        }
        if (frame != null) {
            frame.updateLabelSeriesEditor();
            frame.updateSeriesManager();
            this.updateFrameMenu();
        }

        //if it is a 4d ROI we change the color buffer series index to show the correct colors 
        roiManager.setBufferSeriesIndex(volume.getCurrentTimepoint());
        // The cluster analysis is refreshed only when a 4D ROI with cluster data exists.
        if (clusterROIAnalysis != null && roiManager.hasClusterData() && roiManager.isUsing4dROI()) {
            clusterROIAnalysis.roiTimepointChanged();
            updateROISlices();
        }
        updateViewer();
        updateSurfaceColorAtTimepoint();
    }

    @Override
    public void volumeTransformChanged(Volume aVolume) {
        // The manual transform panel is reconciled for any volume's change. The surface is updated
        // only when the base volume changed, and on the event dispatch thread.
        if(transformManualPanel != null){
            transformManualPanel.reconcileWithViewerTransformState();
        }
        if (aVolume == volume) {
            Runnable runner = new Runnable() {
                @Override
                public void run() {
                    updateSurfaceTransform(true);
                }
            };
            SwingWidgetUtilities.invokeLaterSafely(runner);
        }
        updateFrameMenu();
    }

    /**
     *
     * <b>JOB:</b> Applies the newly loaded transform
     *
     */
    @Override
    public void volumeTransformLoaded() {
        useTransform(true);
        // The panel is synced to the new transform before its slider text fields are reset.
        if (transformManualPanel != null) {
            updateTransformManualPanel();
            transformManualPanel.resetSliderTextFields();
        }
    }

    @Override
    public void willAddMoreROIColors(final int colorMaxNew) {
        // The progress bar ends here. The histogram and the three slice views learn the new color
        // count later, on the event dispatch thread.
        endIndeterminateProgressBar();
        SwingWidgetUtilities.invokeLaterSafely(new Runnable() {
            @Override
            public void run() {
                histogram.increaseColors(colorMaxNew);
                updateHistogram();
                axialImage.updateROIMaxColors(colorMaxNew);
                coronalImage.updateROIMaxColors(colorMaxNew);
                sagittalImage.updateROIMaxColors(colorMaxNew);
                updateViewer();
            }
        });

    }

    public void windowLevelChanged(int contrastChange, int brightnessChange) {
        // RGB images bypass the range math and pass the raw changes to the toolbox sliders.
        if (isRGB()) {
            this.toolBox.adjustSliderValues(brightnessChange, contrastChange);
        } else if (this.toolBox.isGlobal()) {
            double minFinal, maxFinal;
            double range = toolBox.getGlobalScreenMax() - toolBox.getGlobalScreenMin();
            // One step is 1% of the range. The multiplier uses integer division with a floor of 1.
            // Example: range 0..1000 gives step 10; a contrast change of 25 gives 25/10 = 2 steps,
            // so min becomes 20 and max 980. A change of 5 still moves one step.
            double step = range * 0.01;
            // The larger of the two changes decides between contrast and brightness; a tie goes to
            // brightness. Positive contrast narrows the window, and brightness shifts both ends
            // the same way.
            if (Math.abs(contrastChange) > Math.abs(brightnessChange)) {
                minFinal = toolBox.getGlobalScreenMin() + step * Math.signum(contrastChange) * Math.max(1, Math.abs(contrastChange / 10));
                maxFinal = toolBox.getGlobalScreenMax() + -1d * step * Math.signum(contrastChange) * Math.max(1, Math.abs(contrastChange / 10));
                // If the window would invert, it collapses to zero width at the current minimum
                // instead.
                if (maxFinal <= minFinal) {
                    minFinal = toolBox.getGlobalScreenMin();
                    maxFinal = toolBox.getGlobalScreenMin();
                }
            } else {
                minFinal = toolBox.getGlobalScreenMin() + step * Math.signum(brightnessChange) * Math.max(1, Math.abs(brightnessChange / 10));
                maxFinal = toolBox.getGlobalScreenMax() + step * Math.signum(brightnessChange) * Math.max(1, Math.abs(brightnessChange / 10));
            }
            toolBox.setGlobalRange(minFinal, maxFinal);
        } else {
            double minFinal, maxFinal;
            // The step is sized from the image's full range, but it is applied to the current
            // screen range.
            double range = baseScreenVolume.getImageMax() - baseScreenVolume.getImageMin();
            double step = range * 0.01;
            if (Math.abs(contrastChange) > Math.abs(brightnessChange)) {
                minFinal = baseScreenVolume.getScreenMin() + step * Math.signum(contrastChange) * Math.max(1, Math.abs(contrastChange / 10));
                maxFinal = baseScreenVolume.getScreenMax() + -1d * step * Math.signum(contrastChange) * Math.max(1, Math.abs(contrastChange / 10));
                if (maxFinal <= minFinal) {
                    minFinal = baseScreenVolume.getScreenMin();
                    maxFinal = baseScreenVolume.getScreenMin();
                }
            } else {
                minFinal = baseScreenVolume.getScreenMin() + step * Math.signum(brightnessChange) * Math.max(1, Math.abs(brightnessChange / 10));
                maxFinal = baseScreenVolume.getScreenMax() + step * Math.signum(brightnessChange) * Math.max(1, Math.abs(brightnessChange / 10));
            }
            baseScreenVolume.setScreenMin(minFinal);
            baseScreenVolume.setScreenMax(maxFinal);
        }
        this.toolBox.updateTextFields();
        this.forceImageUpdate();
        this.updateScreenSlices();
    }

    protected void setCurrentCoordinate(Coordinate coor, int labelType) {
        setCurrentCoordinate(coor, false, labelType);
    }

    protected void setMainCoordinate(double xLoc, double yLoc) {

        // Direction 0 puts the slice number in z, 1 in y and 2 in x. Each location is divided by
        // the size of the axis it lands on. Any other direction value leaves the coordinate
        // unchanged.
        if (this.getMainSliceDirection() == 0) {
            setCurrentCoordinate(new Coordinate(xLoc / this.getXSize(), yLoc / this.getYSize(), getMainSliceNumber()), false, 0);
        } else if (this.getMainSliceDirection() == 1) {
            setCurrentCoordinate(new Coordinate(xLoc / this.getXSize(), this.getMainSliceNumber(), (yLoc / this.getZSize())), false, 0);
        } else if (this.getMainSliceDirection() == 2) {
            setCurrentCoordinate(new Coordinate(this.getMainSliceNumber(), xLoc / this.getYSize(), yLoc / this.getZSize()), false, 0);
        }
    }

    protected void setMainCoordinate(int xLoc, int yLoc) {

        // Same axis mapping as the double overload, but the locations are used as they are, with
        // no division by size.
        if (this.getMainSliceDirection() == 0) {
            setCurrentCoordinate(new Coordinate(xLoc, yLoc, getMainSliceNumber()), false, 0);
        } else if (this.getMainSliceDirection() == 1) {
            setCurrentCoordinate(new Coordinate(xLoc, this.getMainSliceNumber(), yLoc), false, 0);
        } else if (this.getMainSliceDirection() == 2) {
            setCurrentCoordinate(new Coordinate(this.getMainSliceNumber(), xLoc, yLoc), false, 0);
        }
    }

    protected void addToFrame() {
        addKeyListener(this);
        KeyboardMap.createKeyboardMap(this, this);
        // The key listener and keyboard map are attached before the frame is built. Focus is
        // requested only after the frame is initialized.
        frame = new ViewerFrame(mango, this);
        frame.initialize();
        updateSync();
        requestFocusInWindow();
        mango.updateAllFunctionHotKeys();
        int certainty = this.getOrientationCertainty();
        // A certainty of zero turns on the orientation view option.
        if (certainty == 0) {
            this.setViewOptionOrientation(true);
        }
    }

    private boolean allForcedWorldTimeMode() {
        boolean allForced = true;
        ScreenVolume[] overlays = overlayManager.getAllOverlays();
        if (overlays != null) {
            for (ScreenVolume overlay : overlays) {
                // Only overlays with more than one timepoint are checked. With no such overlays
                // the result is true.
                if (overlay != null && overlay.getVolume().getNumTimepoints() > 1) {
                    allForced &= overlay.getVolume().isForceDisplayWorld();
                }
            }
        }
        return allForced;
    }

    private void buildSurface(final Surface[] surfaces, final Vector<Shape> shapes) {
        // An existing surface viewer is reused and its frame shown again rather than built anew.
        if (surfaceRender == null) {
            surfaceRender = new SurfaceViewer(this);
            surfaceRender.setSurfaceFromFile(surfaces, shapes);
        } else {
            surfaceRender.getFrame().setVisible(true);
            surfaceRender.setSurfaceFromFile(surfaces, shapes);
        }
        mango.updateAllFunctionHotKeys();
        // Hands over to the next queued viewer load once the surface is set.
        mango.loadNextViewer();
    }

    private boolean canWriteROIFile() {
        // An ROI file is worth writing if any one of these is in use: a mask buffer with used
        // entries, a line manager, or the point manager.
        return (roiManager.getBuffer().hasBuffer() && roiManager.getBuffer().getUsed() != 0) || loiManagersHaveBeenUsed() || poiManager.isUsed();
    }

    private void cleanUp() {
        cleanUp(false);
    }

    private void cleanUp(boolean force) {
        try {

            if (frame != null) {
                frame.setTitle("Closing...");
            }

            AppLogger.info("Image [" + getImageTitle() + "] " + "closed");

            if (pbIndeterminate != null) {
                pbIndeterminate.setIndeterminateMode(false);
                pbIndeterminate.setValue(100);
                pbIndeterminate = null;
            }

            // update the toolbox
            if (((toolBox.isTextFieldMinTouched()) || (toolBox.isTextFieldMaxTouched())) && (this == toolBox.getCurrentViewer()) && (frame.getState() & java.awt.Frame.ICONIFIED) == 0) {
                toolBox.updateTextFields();
            }

            if (windowManager != null) {
                windowManager.closeAllAssociatedWindows();
                windowManager.clear();
                windowManager = null;
            }

            baseScreenVolume.clear();

            // Listeners are removed from the base volume and every overlay before background
            // loading stops, so no callbacks reach a viewer being torn down.
            volume.removeListener(this);
            if (overlayManager != null) {
                for (ScreenVolume overlay : overlayManager.getAllOverlays()) {
                    if (overlay != null) {
                        overlay.getVolume().removeListener(this);
                        overlay.clear();
                    }
                }
            }

            volume.stopBackgroundLoading();

            mango.removeViewer(this);
            clear();

            roiFileGZIP = null;
            setLoadedURI(null);

            toolBox = null;
            // A forced close does not advance the exit sequence to the next viewer.
            if (mango.isExiting() && !force) {
                mango.closeNextViewer();
            }
            // From here on this viewer holds no reference to the application.
            mango = null;

            JVMUtilities.clearGarbage();

        } catch (Exception ex) {
            AppLogger.error(ex);
            try {
                clear();
                mango.removeViewer(this);
            } catch (Exception ex2) {
                AppLogger.error(ex2);
            }
        }
    }

}
