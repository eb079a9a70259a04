package edu.garsalio.ric.mango.viewerslice;
import edu.garsalio.ric.mango.Mango;
import edu.garsalio.ric.mango.ScreenImage;
import edu.garsalio.ric.mango.ViewerController;
import edu.garsalio.ric.mango.components.MangoNumberFormatter;
import edu.garsalio.ric.mango.core.Capturable;
import edu.garsalio.ric.mango.dialogs.script.Recordable;
import edu.garsalio.ric.mango.dialogs.script.ScriptUtils;
import edu.garsalio.ric.mango.viewerslice.components.labeleditor.SeriesLabelEditorUser;
import edu.garsalio.ric.mango.viewerslice.core.OverlayLoadItem;
import edu.garsalio.ric.mango.viewerslice.dialogs.crosssection.Crosssection;
import edu.garsalio.ric.mango.viewerslice.dialogs.logical.operations.LogicalOpListener;
import edu.garsalio.ric.mango.viewerslice.dialogs.modal.FileSaveAsChooser;
import edu.garsalio.ric.mango.viewerslice.dialogs.series.Timeseries;
import edu.garsalio.ric.mango.viewerslice.dialogs.transform.EditTransformTool;
import edu.garsalio.ric.mango.viewerslice.screen.OverlayManager;
import edu.garsalio.ric.mango.viewerslice.screen.ScreenSlice;
import edu.garsalio.ric.mango.viewerslice.screen.ScreenVolume;
import edu.garsalio.ric.mango.viewerslice.window.ViewerFrame;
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
import edu.garsalio.ric.utilities.SwingWidgetUtilities;
import edu.garsalio.ric.volume.LabelListener;
import edu.garsalio.ric.volume.Volume;
import edu.garsalio.ric.volume.VolumeListener;
import edu.garsalio.ric.volume.VolumeUser;
import edu.garsalio.ric.volume.operations.OperationListener;
import edu.garsalio.ric.volume.operations.calculation.ImageCalcExpression;
import java.awt.Color;
import java.awt.dnd.DropTargetListener;
import java.awt.event.KeyListener;
import javax.swing.JPanel;

public class SliceViewer extends JPanel implements Capturable, DropTargetListener, KeyListener, LabelListener, LineListener, LineUser, MetadataUser, OperationListener, PointListener, PointUser, ROIClipboardUser, ROILabelUser, ROIListener, ROIUser, Recordable, SeriesLabelEditorUser, LogicalOpListener, SurfaceIOListener, ViewerController, VolumeListener, VolumeManager, VolumeUser {

    private Crosssection crosssection;
    private EditTransformTool transformManualPanel;
    private FileSaveAsChooser saveAsAfterRangeUpdate;
    private ImageCalcExpression startOperation;
    private Mango mango;
    private OverlayManager overlayManager;
    private ROIManager roiManager;
    private ScreenSlice axialImage;
    private ScreenSlice coronalImage;
    private ScreenSlice sagittalImage;
    private ScreenVolume baseScreenVolume;
    private ScreenVolume currentScreenVolume;
    private SliceViewerSyncer viewerSyncer;
    private SurfaceViewer surfaceRender;
    private Timeseries timeseries;
    private Toolbox toolBox;
    private ViewerFrame frame;
    private Volume volume;
    private boolean checkRangeForBackgroundLoad;
    private boolean isCleared;
    private boolean isClosing;
    private boolean updatedPostLoadTimeseries;
    protected ScreenSlice mainImage;
    /**
     * Shared formatter, used here for the real time offset in the window title.
     */
    public static final MangoNumberFormatter FORMATTER = new MangoNumberFormatter();

    /**
     * Updates the information (including graphics) of the histogram graph in
     * the information panel.
     */
    public void updateHistogram() {
        axialImage.updateHistogram();
        coronalImage.updateHistogram();
        sagittalImage.updateHistogram();
    }

    /**
     * Updates the image range when asked to do so explicitly.
     */
    public void updateImageRange() {
        // Recorded before the range work; false selects the single-volume range, while
        // updateSeriesRange records true.
        recordAction("setDisplayRangeToImageRange", new String[]{getScriptObjectName() + ".currentVolume", ScriptUtils.convertBoolean(false)}); //NOI18N
        // In global mode the base image range belongs to the toolbox. Other volumes compute their
        // own range asynchronously, and the result arrives later.
        if (toolBox.isGlobal()) {
            if (currentScreenVolume.isBaseImage()) {
                toolBox.updateGlobalRange();
            } else {
                currentScreenVolume.getVolume().findRangeVolumeAsync(currentScreenVolume);
            }
        } else {
            currentScreenVolume.getVolume().findRangeVolumeAsync(currentScreenVolume);
        }
    }

    public void updateMainImageCursor() {
        if (mainImage != null) {
            mainImage.updateCursor();
        }
    }

    /**
     * Updates the lookup tables of all overlays with the given maximum and
     * minimum.
     */
    public void updateOverlayGroupLUT(int max, int min) {
        // Null entries in the overlay array are skipped.
        ScreenVolume[] overlays = overlayManager.getAllOverlays();
        for (ScreenVolume overlay : overlays) {
            if (overlay != null) {
                overlay.getLookupTableManager().updateLUT(max, min);
            }
        }
    }

    /**
     * Updates the labels on the viewer when in radiological mode.
     */
    public void updateRadiologicalMode() {
        axialImage.updateLabelPositions();
        axialImage.updateFinalTransform();
        coronalImage.updateLabelPositions();
        coronalImage.updateFinalTransform();
        sagittalImage.updateLabelPositions();
        sagittalImage.updateFinalTransform();
    }

    /**
     * Updates the range of the base volume using updateRange(ScreenImage si),
     * below.
     */
    public void updateRange() {
        updateRange(baseScreenVolume);
    }

    /**
     * Update range for provided ScreenVolume. This assumes that the provided
     * ScreenImage is a ScreenVolume.
     */
    public void updateRange(ScreenImage si) {
        // Throws ClassCastException if the ScreenImage is not a ScreenVolume.
        ScreenVolume sv = (ScreenVolume) si;
        if (toolBox.isGlobal()) {
            if (sv.isBaseImage()) {
                toolBox.updateGlobalRange();
            } else {
                // Unlike updateImageRange, this computes the series range synchronously.
                sv.getVolume().updateMaxMin(sv, sv.getVolume().findRangeSeries());
            }
        } else {
            sv.getVolume().updateMaxMin(sv, sv.getVolume().findRangeSeries());
        }
    }

    /**
     * Updates the region of interest slices when the crosshairs have moved.
     */
    public void updateROISlices() {
        updateROISlices(false);
    }

    /**
     * Updates the screen ratio based on the current screen minimum and maximum
     * values.
     */
    public void updateScreenRatio() {
        if (toolBox.isGlobal()) {
            // Maps the screen range onto 0..255. With min 0 and max 1000 the ratio is 0.255, so a
            // value of 500 lands at 127.5.
            toolBox.setGlobalScreenRatio(255.0 / (toolBox.getScreenMax() - toolBox.getScreenMin()));
        } else {
            baseScreenVolume.updateScreenRatio();
        }
    }

    /**
     * Updates the current slices being viewed.
     */
    public void updateScreenSlices() {
        // Slices are rebuilt only once the viewer is initialized, but a repaint is always
        // requested.
        if (this.isViewerInitialized()) {
            axialImage.updateScreenSlice();
            coronalImage.updateScreenSlice();
            sagittalImage.updateScreenSlice();
        }
        repaint();
    }

    /**
     * Used for the update of the screen slices when there is a need to only
     * update the associated transformations.
     */
    public void updateScreenSliceTransforms() {
        axialImage.updateTransforms();
        coronalImage.updateTransforms();
        sagittalImage.updateTransforms();
        repaint();
    }

    /**
     * Updates the series range when asked to do so explicitly.
     */
    public void updateSeriesRange() {
        recordAction("setDisplayRangeToImageRange", new String[]{getScriptObjectName() + ".currentVolume", ScriptUtils.convertBoolean(true)}); //NOI18N
        if (toolBox.isGlobal()) {
            if (currentScreenVolume.isBaseImage()) {
                toolBox.updateGlobalRange();
            } else {
                currentScreenVolume.getVolume().findRangeSeriesAsync(currentScreenVolume);
            }
        } else {
            currentScreenVolume.getVolume().findRangeSeriesAsync(currentScreenVolume);
        }
    }

    /**
     * Updates the surface if it exists, is initialized and is visible.
     */
    public void updateSurface() {
        // Order: active planes, transform, model clips and textures are brought up to date before
        // the surface itself.
        if (surfaceRender != null && surfaceRender.isInitialized() && surfaceRender.isVisible() && surfaceRender.isFrameVisible()) {
            updateActivePlanes(false);
            updateSurfaceTransform(false);
            surfaceRender.updateModelClips();
            updateSurfaceTextures(false);
            surfaceRender.updateSurface();
        }
    }

    /**
     * Updates the surface color to the minimum and maximum colors given.
     */
    public void updateSurfaceColor(Color colMin, Color colMax) {
        if (surfaceRender != null && surfaceRender.isInitialized() && surfaceRender.isVisible() && surfaceRender.isFrameVisible()) {
            surfaceRender.setColor(colMin, colMax);
            surfaceRender.overlayChanged(null, false);
        }
    }

    public void updateSurfaceColors() {
        if (surfaceRender != null && surfaceRender.isInitialized() && surfaceRender.isVisible() && surfaceRender.isFrameVisible()) {
            surfaceRender.overlayChanged(null, false);
        }
    }

    public void updateSurfaceTextures(boolean updateScreenSlices) {
        // A local copy, so the parameter keeps its passed value while the oblique check widens it.
        boolean updateScreenSlices1 = updateScreenSlices;
        // -1 means no oblique cut plane; 0, 1 and 2 select the axial, coronal or sagittal slice,
        // as the branches below show.
        int obliqueDirection = -1;
        //First check for oblique plane.
        if (surfaceRender != null && surfaceRender.isInitialized() && surfaceRender.isVisible() && surfaceRender.isFrameVisible()) {
            obliqueDirection = surfaceRender.getObliqueCutPlaneDirection();
        }
        //Update this so it can be applied.
        updateScreenSlices1 |= (obliqueDirection != -1);
        if (updateScreenSlices1) {
            //Update with oblique.
            if (obliqueDirection == 0) {
                // Only the slice matching the oblique direction is drawn with the cut-plane
                // transform; the other two are rebuilt with the plain call.
                axialImage.updateScreenSlice(axialImage.getCurrentSlice(), surfaceRender.getObliqueCutPlaneTransform(), true);
            } else {
                axialImage.updateScreenSlice(true);
            }
            if (obliqueDirection == 1) {
                coronalImage.updateScreenSlice(coronalImage.getCurrentSlice(), surfaceRender.getObliqueCutPlaneTransform(), true);
            } else {
                coronalImage.updateScreenSlice(true);
            }
            if (obliqueDirection == 2) {
                sagittalImage.updateScreenSlice(sagittalImage.getCurrentSlice(), surfaceRender.getObliqueCutPlaneTransform(), true);
            } else {
                sagittalImage.updateScreenSlice(true);
            }
        }
        if (surfaceRender != null && surfaceRender.isInitialized() && surfaceRender.isVisible() && surfaceRender.isFrameVisible()) {
            surfaceRender.updateTextures(axialImage.getTextureImage(), coronalImage.getTextureImage(), sagittalImage.getTextureImage());
        }
        // After the textures are taken, only the oblique slice is updated again with false, so the
        // 2D view returns to normal.
        if (updateScreenSlices1) {
            //Return to normal.
            if (obliqueDirection == 0) {
                axialImage.updateScreenSlice(false);
            }
            if (obliqueDirection == 1) {
                coronalImage.updateScreenSlice(false);
            }
            if (obliqueDirection == 2) {
                sagittalImage.updateScreenSlice(false);
            }
        }
    }

    /**
     * Depending on the sync type, either syncs other viewers to the coordinate
     * just clicked in this slice viewer (type 2) or syncs the main viewer
     * (type 1).
     */
    public void updateSync() {
        // Only types 2 and 1 act; any other sync type does nothing.
        if (viewerSyncer.getType() == 2) {
            viewerSyncer.sync(this, getCurrentCoordinate(), toolBox.getCoordinateType());
        } else if (viewerSyncer.getType() == 1) {
            viewerSyncer.syncMain(this, toolBox.getCoordinateType());
        }
    }

    /**
     * Asks the SliceViewerSyncer to sync the zoom of other viewers with this
     * one.
     */
    public void updateSyncZoom() {
        viewerSyncer.syncZoom(this);
    }

    /**
     * If the sync type is 2, other viewers are synced to the current timepoint
     * of the base volume.
     */
    public void updateSyncSeries() {
        if (viewerSyncer.getType() == 2) {
            // Uses the timepoint of the base volume, not of the current overlay.
            viewerSyncer.syncSeries(this, getBaseVolume().getCurrentTimepoint());
        }
    }

    public void updateToolBox() {
        toolBox.updateCurrentState();
        toolBox.updateFocusState();
    }

    public void updateToolBoxSlice(int sliceType, int difference) {
        toolBox.setMouseLabelInfoIncrement(sliceType, difference);
    }

    /**
     * This updates the current reference in the transform manual, which is a
     * dialog built for transform association actions.
     */
    public void updateTransformManualPanel() {
        if (transformManualPanel != null) {
            transformManualPanel.reconcileWithViewerTransformState();
        }
    }

    /**
     * This should place all the immediately necessary updates as a result of a
     * change in transform mode, making current behavior explicit.
     */
    public void updateTransformMode() {
        // Order: overlay data and surface are updated before the screen slices and the frame menu.
        updateOverlaySensitiveData();
        updateSurface();
        updateScreenSlices();
        updateFrameMenu();
    }

    /**
     * This updates everything that needs to be updated.
     */
    @Override
    public void updateViewer() {
        // A cleared viewer skips the whole refresh.
        if (!this.isCleared) {
            forceImageUpdate();
            updateScreenSlices();
            updateROISlices();
            repaint();
        }
    }

    /**
     * If switching into or out of VOI mode, a more complete refresh is
     * necessary than a simple screenSliceUpdate.
     */
    public void updateVOIMode() {
        // Indices 0, 1 and 2 are axial, coronal and sagittal, the same order as the oblique
        // directions.
        roiManager.setSelectedSlice(axialImage.getCurrentSlice(), 0);
        roiManager.setSelectedSlice(coronalImage.getCurrentSlice(), 1);
        roiManager.setSelectedSlice(sagittalImage.getCurrentSlice(), 2);
        updateROISlices();
        repaint();
        updateFrameMenu();
    }

    /**
     * Updates the window title to reflect the current state.
     */
    public void updateWindowTitle() {
        if (!isClosing()) {
            Volume currentVol = getCurrentVolume();
            String prefix = "";//NOI18N
            String suffix = "";//NOI18N
            String timeStr = "";//NOI18N
            String nameSuffix = "";//NOI18N

            // Only one marker is shown, in priority order: [ ] unsaved volume, < > unsaved
            // overlay, ( ) unsaved ROI. The documentModified property is set in every branch so it
            // is cleared when nothing is unsaved.
            if (volumeCanBeSaved()) {
                prefix = "[";//NOI18N
                suffix = "]";//NOI18N
                //MAC OSX Specific
                frame.getRootPane().putClientProperty("Window.documentModified", Boolean.TRUE);
            } else if (overlayCanBeSaved()) {
                prefix = "<";//NOI18N
                suffix = ">";//NOI18N
                frame.getRootPane().putClientProperty("Window.documentModified", Boolean.TRUE);
            } else if (roiCanBeSaved(false)) {
                prefix = "(";//NOI18N
                suffix = ")";//NOI18N
                frame.getRootPane().putClientProperty("Window.documentModified", Boolean.TRUE);
            } else {
                //MAC OSX Specific
                frame.getRootPane().putClientProperty("Window.documentModified", Boolean.FALSE);
            }

            String name = getNiceImageTitle();
            if (name != null && currentVol != null && frame != null) {

                if (currentVol.getNumTimepoints() > 1) {
                    //The real time can be different than the index.
                    if ((toolBox.isWorldMode() && !currentVol.isForceDisplayIndex()) || currentVol.isForceDisplayWorld()) {
                        timeStr = FORMATTER.format(currentVol.getRealTimeOffset(currentVol.getCurrentTimepoint()))
                                + " " + currentVol.getTimeUnitString();
                        timeStr = " (" + timeStr + ")";//NOI18N
                    } else {
                        //The loaded volumes limit the count, since a single
                        //point can have multiple times loaded.
                        if (currentVol.isLoadedSeriesAsSubset()) {
                            int totalLoaded;
                            if (currentVol.getNumTimepoints() == currentVol.getNumLoadedVolumes()) {
                                totalLoaded = currentVol.getSeriesOffsetOriginalRange();
                            } else {
                                totalLoaded = currentVol.getNumLoadedVolumes() + currentVol.getSeriesOffset() + 1 - 1;
                            }
                            timeStr = " (" + (currentVol.getSeriesOffset() + currentVol.getCurrentTimepoint() + 1) + " of " + totalLoaded + ")";//NOI18N
                        } else {
                            // Timepoint 3 with 20 timepoints and 12 loaded volumes shows "(4 of
                            // 12)".
                            timeStr = " (" + (currentVol.getCurrentTimepoint() + 1) + " of " + Math.min(currentVol.getNumTimepoints(), currentVol.getNumLoadedVolumes()) + ")";//NOI18N
                        }
                    }
                } else if (currentVol.isLoadedSeriesAsSinglePoint()) {
                    // A series loaded as a single point gets its position on the name; offset 4
                    // gives "-5".
                    nameSuffix = "-" + (currentVol.getSeriesOffset() + 1);//NOI18N
                }

                // A logged label at the current index is appended after " @ ".
                String bookmarkLabel = volume.findLoggedLabelByCoordinate(getCurrentIndex());
                if (bookmarkLabel != null) {
                    name = name + " @ " + bookmarkLabel;//NOI18N
                }
            }
            frame.setTitle(prefix + name + nameSuffix + suffix + timeStr);
        }
    }

    public void useTransform(boolean use) {
        // The transform flag is set before the mode update, so the slices, surface and toolbox
        // read the new state.
        baseScreenVolume.setUsingTransform(use);
        updateTransformMode();
        mango.getToolBox().updateCurrentState();
        updateViewer();
    }

    @Override
    public void volumeChanged() {
        // Changes before the viewer is ready are ignored.
        if (isReady()) {
            updateWindowTitle();
            updateFrameMenu();
        }
    }

    @Override
    public void volumeChanged(final Volume aVolume, final boolean forceUpdate) {
        // The work is queued with invokeLaterSafely and the caller does not wait for it.
        Runnable runner = new Runnable() {
            @Override
            public void run() {
                if (isImageLoaded()) {
                    // The base volume refreshes only when forced; other volumes always do. The
                    // refresh also needs the changed volume to be initialized, while the frame
                    // menu is updated in every case.
                    if (forceUpdate || aVolume != volume) {
                        if (aVolume.isInitialized()) {
                            forceImageUpdate();
                            updateScreenSlices();
                            updateSurfaceColorAtTimepoint();
                        }
                    }
                }

                updateFrameMenu();
            }
        };
        SwingWidgetUtilities.invokeLaterSafely(runner);
    }

    /**
     * Called when the data of the volume at the given index has been loaded.
     * The first call sets up the display range; later calls refresh the screen
     * slices once the current timepoint has been loaded.
     */
    @Override
    public void volumeDataLoaded(final int volIndex) {
        SwingWidgetUtilities.invokeLaterSafely(new Runnable() {
            @Override
            public void run() {
                if (isImageLoaded()) {
                    if (frame != null) {
                        updateWindowTitle();
                        updateFrameMenu();
                    }
                    //If this is the first time this is running, then updating the range is needed.
                    if (!checkRangeForBackgroundLoad) {
                        checkRangeForBackgroundLoad = true;
                        //Use the display range of the volume if it has one.
                        if (volume.getDisplayMax() > volume.getDisplayMin()) {
                            baseScreenVolume.setScreenMin(volume.getDisplayMin());
                            baseScreenVolume.setScreenMax(volume.getDisplayMax());
                            baseScreenVolume.updateScreenRatio();
                            toolBox.updateCurrentState();
                        } else {
                            updateImageRange();
                        }
                    } else {
                        // Refreshes once, when the loaded index reaches the current timepoint; the
                        // second flag stops further refreshes as more volumes arrive.
                        if (volume.getCurrentTimepoint() <= volIndex && !updatedPostLoadTimeseries) {
                            //Make sure this does not repeat.
                            updatedPostLoadTimeseries = true;
                            updateScreenSlices();
                        }
                    }
                }
            }
        });
    }

    /**
     * Called when the volume has been loaded.
     * 
     * @param success Whether loading was successful or not.
     */
    @Override
    public void volumeLoaded(boolean success) {
        volumeLoaded(success, false);
    }

    @Override
    public void volumeOperationCompleted(final boolean success, final Volume vol) {
        Runnable runner = new Runnable() {
            @Override
            public void run() {
                if (success) {
                    forceImageUpdate();
                    // A non-null startOperation marks an operation started from this viewer. It is
                    // cleared and the ROI manager reinitialized once the range work is started.
                    if (startOperation != null) {
                        //Operations using the global range update the global range.
                        if (toolBox.isGlobal()) {
                            // In global mode only the base volume updates the global range and the
                            // viewer synchronously; other volumes get their range asynchronously.
                            if (vol == volume) {
                                toolBox.updateGlobalRange();
                                updateViewer();
                            } else {
                                vol.findRangeVolumeAsync(currentScreenVolume);
                            }
                        } else {
                            vol.findRangeVolumeAsync(currentScreenVolume);
                        }
                        startOperation = null;
                        initializeROIManager();
                    } else {
                        vol.findRangeVolumeAsync(currentScreenVolume);
                    }
                } else {
                    // On failure only the error dialog is shown; the frame menu is still updated
                    // below.
                    showErrorDialog("Problem with that operation!", "Image Operation Failed");//NOI18N
                }
                updateFrameMenu();
            }
        };
        SwingWidgetUtilities.invokeLaterSafely(runner);
    }

    @Override
    public void volumeRangeChanged(final Volume aVolume, final Object source, boolean sameThread) {
        Runnable runner = new Runnable() {
            @Override
            public void run() {
                // Every range change forces an image update first, whichever volume it concerns.
                forceImageUpdate();
                if (aVolume == volume) {
                    // A pending save-as waits for this range update. It runs in place of the
                    // screen refresh, and the field is cleared so the next range change takes the
                    // normal path.
                    if (saveAsAfterRangeUpdate != null) {
                        saveImageAs(saveAsAfterRangeUpdate.getSaveAsFile(),
                                saveAsAfterRangeUpdate.getSelectedTransform(),
                                saveAsAfterRangeUpdate.getSelectedOverlay(),
                                saveAsAfterRangeUpdate.getOrientation(),
                                saveAsAfterRangeUpdate.getSelectedFileImageType(),
                                saveAsAfterRangeUpdate.getSelectedFileHeaderType(),
                                saveAsAfterRangeUpdate.isApplyDataScales(),
                                saveAsAfterRangeUpdate.isNearestNeighbor(),
                                saveAsAfterRangeUpdate.isTrilinear(),
                                saveAsAfterRangeUpdate.isSinc(),
                                saveAsAfterRangeUpdate.isThreshold(),
                                saveAsAfterRangeUpdate.isMix(),
                                saveAsAfterRangeUpdate.isCompress(),
                                saveAsAfterRangeUpdate.isUsingFitPrecision(),
                                saveAsAfterRangeUpdate.isMaintainZero(),
                                saveAsAfterRangeUpdate.getSelectedImageBounds(),
                                saveAsAfterRangeUpdate.getSelectedSizeX(),
                                saveAsAfterRangeUpdate.getSelectedSizeY(),
                                saveAsAfterRangeUpdate.getSelectedSizeZ(),
                                saveAsAfterRangeUpdate.getSelectedSizeT(),
                                false);
                        saveAsAfterRangeUpdate = null;
                    } else {
                        if (isImageLoaded()) {
                            if (volume.isInitialized()) {
                                reinitializeScreenValues();
                                updateSurface();
                            }

                            // The crosssection and timeseries dialogs are refreshed only while
                            // they have a parent frame.
                            if (crosssection.getParentFrame() != null) {
                                crosssection.updateCrosssection();
                            }

                            if (timeseries.getParentFrame() != null) {
                                timeseries.updateTimeseries();
                            }
                        } else {
                            // A range change for the base volume before any image is loaded
                            // initializes the viewer.
                            initializeViewer();
                        }

                    }
                } else {
                    // For any other volume, the source decides the path. A source that is not an
                    // OverlayLoadItem is cast to ScreenVolume and throws ClassCastException
                    // otherwise.
                    if (source instanceof OverlayLoadItem) { //Finishing a yoke/load operation.
                        loadOverlayLoadItem((OverlayLoadItem) source);
                    } else {
                        ScreenVolume sourceScreenVol = (ScreenVolume) source;
                        ScreenVolume aScreenVol = overlayManager.getOverlay(aVolume);
                        // An overlay that is already loaded is reinitialized; otherwise it is
                        // initialized from the source screen volume.
                        if (aScreenVol != null && aScreenVol.isLoaded()) {
                            reinitializeOverlay(aScreenVol);
                        } else {
                            initializeOverlay(sourceScreenVol);
                        }
                    }
                }
                updateFrameMenu();
            }
        };
        // With sameThread the caller blocks until the runnable has finished; otherwise it is
        // queued and the caller returns at once.
        if (sameThread) {
            SwingWidgetUtilities.invokeAndWaitSafely(runner);
        } else {
            SwingWidgetUtilities.invokeLaterSafely(runner);
        }
    }
}
