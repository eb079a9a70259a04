package edu.garsalio.ric.mango;
import edu.garsalio.ric.roi.LOIShapeUser;
import edu.garsalio.ric.roi.POIUser;
import edu.garsalio.ric.roi.ROIClipboardUser;
import edu.garsalio.ric.utilities.ProgressBar;
import edu.garsalio.ric.utilities.Utilities;
import edu.garsalio.ric.volume.ImageStatsUser;
import edu.garsalio.ric.volume.Volume;
import edu.garsalio.ric.volume.VolumeListener;
import edu.garsalio.ric.volume.VolumeUser;
import java.awt.event.KeyListener;
import java.io.BufferedOutputStream;
import java.io.File;
import java.net.URI;
import javax.swing.JFrame;
import javax.swing.OverlayLayout;
import javax.swing.SwingUtilities;

/**
 * Viewer for one volume showing the axial, coronal and sagittal slices, with one large main view
 * and two smaller lower views. It also handles the save, revert and operation callbacks for its
 * volume.
 */
public class OrthogonalViewer extends SurfaceViewer implements ImageStatsUser, KeyListener, VolumeUser, VolumeListener, ROIClipboardUser, ViewerController, LOIShapeUser, POIUser, Capturable {
    /**
     * Application interface for each image viewer
     */
    private ViewerFrame frame;
    /**
     * Top-level application
     */
    private Mango mango;
    /**
     * Main ToolBox containing GUI elements
     */
    private ToolBox toolBox;
    protected ViewerWindowManager windowManager;
    protected ViewerSyncer viewerSyncer;
    private ToolBoxState toolBoxState;

    /** File the ROIs are saved to, if known */
    private File roiFileGZIP;
    /** Pending start operation, cleared once it completes */
    private Operation startOperation;
    private boolean addToFrame;
    /** Close image after save? */
    private boolean closeOnSave;
    /** Is a volume save pending? */
    private boolean volumeWillBeSaved;
    /** Is an ROI save pending? */
    private boolean roiManagerWillBeSaved;
    /**
     * The slice view modes.
     */
    private boolean singleSliceMode, multiSliceMode, orthoSliceMode;

    /** Whether the volume is a temporary image */
    private boolean isTempImage;
    /**
     * Whether the next viewer should be loaded once the revert to the saved
     * state has finished. Used by volumeRevertedToSaved
     */
    private boolean loadNextAfterRevert;
    /**
     * Set while the volume is being reverted to its saved state; menu updates
     * are blocked meanwhile.
     */
    protected boolean revertingToSaved;
    protected boolean volumeWillBeReloaded;

    public void updateWindowTitle() {
        if (!isClosing()) {
            String title = "";
            String prefix = "";
            String suffix = "";

            // Brackets mark an unsaved volume and parentheses mark unsaved ROIs only. The volume
            // check comes first, so it wins when both are dirty.
            if (volumeCanBeSaved()) {
                prefix = "[";
                suffix = "]";
                frame.getRootPane().putClientProperty("Window.documentModified", Boolean.TRUE);
            } else if (roiCanBeSaved(true)) {
                prefix = "(";
                suffix = ")";
                frame.getRootPane().putClientProperty("Window.documentModified", Boolean.TRUE);
            } else {
                frame.getRootPane().putClientProperty("Window.documentModified", Boolean.FALSE);
            }

            String name = getImageTitle();

            // If any of these is null, the title stays empty, apart from any zoom suffix.
            if (name != null && volume != null && toolBoxState != null && frame != null) {
                if (volume.getNumTimepoints() > 1) {
                    if (toolBox.isWorldMode()) {
                        String timeStr = formatter.format(volume.getRealTimeOffset(toolBoxState.currentTimepoint)) + " " + volume.getTimeUnitString();
                        title = prefix + name + suffix + " (" + timeStr + ")";
                    } else if (volume.isLoadedTimepointRange()) {
                        int totalLoaded;

                        if (volume.getNumTimepoints() == volume.getNumLoadedVolumes()) {
                            totalLoaded = volume.getLoadedTimepointRangeFull();
                        } else {
                            // Gives the 1-based number of the last loaded timepoint. For example,
                            // a range starting at 5 with 10 loaded volumes gives 5 + 10 - 1 = 14.
                            totalLoaded = volume.getNumLoadedVolumes() + volume.getLoadedTimepointRangeMin() - 1;
                        }

                        // The current timepoint is 0-based within the loaded range. With min 5 and
                        // current 0, the title reads "(5 of 14)".
                        title = prefix + name + suffix + " (" + (volume.getLoadedTimepointRangeMin() + toolBoxState.currentTimepoint) + " of " + totalLoaded + ")";
                    } else {
                        // Shown 1-based. The total is capped by how many volumes are actually
                        // loaded.
                        title = prefix + name + suffix + " (" + (toolBoxState.currentTimepoint + 1) + " of " + Math.min(volume.getNumTimepoints(), volume.getNumLoadedVolumes()) + ")";
                    }
                } else if (volume.isLoadedSingleTimepoint()) {
                    // The loaded timepoint number goes inside the brackets or parentheses.
                    title = prefix + name + "-" + volume.getLoadedSingleTimepoint() + suffix;
                } else {
                    title = prefix + name + suffix;
                }
            }

            if (isZooming()) {
                title = title + " " + getZoomString() + "%";
            }

            frame.setTitle(title);
        }
    }

    public boolean volumeCanBeSaved() {
        // A volume is savable in two ways: a dirty volume that is writable, not ASCII and may be
        // overwritten, or a volume whose header alone is dirty and which is writable. The ASCII
        // and overwrite checks do not apply to the header-only case. Temp images never count as
        // savable.
        if (volume != null && !isTempImage && ((volume.isDirty() && volume.isWritable(getLoadedFile()) && !volume.isASCII() && !volume.cannotBeOverwritten()) || (volume.hasDirtyHeader() && !volume.hasDirtyImage() && volume.isWritable(getLoadedFile())))) {
            return true;
        }

        return false;
    }

    public boolean canBeSaved() {
        if (volume != null && (volumeCanBeSaved() || roiCanBeSaved(false))) {
            return true;
        }

        return false;
    }

    public boolean roiCanBeSaved(boolean saveAs) {
        // With saveAs true no known ROI file is needed. Otherwise the ROIs are savable only once
        // roiFileGZIP has been set.
        if (roiManager != null && (saveAs || roiFileGZIP != null) && (roiManager.isDirty() || hasDirtyLOIManager() || poiManager.isDirty())) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Get this <code>OrthogonalViewer</code>'s frame.
     */
    public JFrame getFrame() {
        return frame;
    }

    /**
     * Get this <code>OrthogonalViewer</code>'s frame.
     */
    public ViewerFrame getViewerFrame() {
        return frame;
    }

    /**
     * The frame is created here, not in the constructor. Hot keys are refreshed only after the new
     * frame exists.
     */
    public void addToFrame() {
        addKeyListener(this);

        frame = new ViewerFrame(mango, this);
        frame.initialize();

        viewerSyncer = mango.getViewerSyncer();

        // The viewer moves to the shared position only when it is synced.
        if (isSynced()) {
            viewerSyncer.sync(this, getCurrentCoordinate(), toolBox.getCoordinateType());
        }

        this.requestFocusInWindow();

        mango.updateAllFunctionHotKeys();
    }

    public void setShowOrientation(boolean bool) {
        // The setting is also stored globally, so viewers opened later start with it through
        // initializeViewOptions.
        super.setShowOrientation(bool);

        Mango.viewOrientation = bool;
    }

    public void setShowROIStats(boolean bool) {
        super.setShowROIStats(bool);

        Mango.viewROIStats = bool;
    }

    public void setShowLowerCrosshairs(boolean bool) {
        super.setShowLowerCrosshairs(bool);

        Mango.viewLowerCrosshairs = bool;
    }

    public void setShowMainCrosshairs(boolean bool) {
        super.setShowMainCrosshairs(bool);

        Mango.viewMainCrosshairs = bool;
    }

    public int getCurrentOverlayIndex() {
        // Overlay code 0 means no overlay, so this returns -1 in that case.
        return toolBoxState.overlay - 1;
    }

    public int getCurrentOverlayCode() {
        return toolBoxState.overlay;
    }

    public boolean isOverlayMode() {
        return toolBoxState.overlay > 0;
    }

    /**
     * Builds the layout and display options from the global preferences. initializeViewer
     * overrides the layout for single-slice volumes.
     */
    public void initializeViewOptions() {
        // 0 = axial, 1 = coronal, otherwise sagittal
        if (Mango.mainSliceDirection == 0) {
            mainImage = axialImage;
            lowerImageLeft = coronalImage;
            lowerImageRight = sagittalImage;
        } else if (Mango.mainSliceDirection == 1) {
            mainImage = coronalImage;
            lowerImageLeft = sagittalImage;
            lowerImageRight = axialImage;
        } else {
            mainImage = sagittalImage;
            lowerImageLeft = axialImage;
            lowerImageRight = coronalImage;
        }

        // ROI Options
        setShowROIMask(Mango.viewROIMask);
        setShowROIEdge(Mango.viewROIEdge);
        setShowROIStats(Mango.viewROIStats);

        // Slice Modes
        singleSliceMode = Mango.viewSingleSliceMode;
        orthoSliceMode = !Mango.viewSingleSliceMode;
        multiSliceMode = false;

        // Crosshair Options
        setShowMainCrosshairs(Mango.viewMainCrosshairs);
        setShowLowerCrosshairs(Mango.viewLowerCrosshairs);
        setShowOrientation(Mango.viewOrientation);

        // OverlayOptions
        setShowCurrentOverlay(Mango.viewOverlayCurrent);
        // Showing the current overlay and showing all overlays are exclusive.
        setShowAllOverlay(!Mango.viewOverlayCurrent);
    }

    protected void initializeViewer() {
        initializeViewer(false);
    }

    private void initializeViewer(boolean sameThread) {
        try {
            toolBoxState = new ToolBoxState();
            initializeToolBoxState();

            overlayManager = new OverlayManager(this);

            axialImage = new ScreenSlice(this);
            coronalImage = new ScreenSlice(this);
            sagittalImage = new ScreenSlice(this);

            initializeViewOptions();

            // A volume with one slice can only be shown in single-slice mode. The third
            // orientation character picks the main view: X gives sagittal, Y coronal and Z axial.
            // Any other character keeps the preference layout.
            if (volume.getImageDimensions().getSlices() == 1) {
                singleSliceMode = true;
                multiSliceMode = false;
                orthoSliceMode = false;

                String orientation = volume.getOrientationString();

                if (orientation.charAt(2) == 'X') {
                    mainImage = sagittalImage;
                    lowerImageLeft = axialImage;
                    lowerImageRight = coronalImage;
                } else if (orientation.charAt(2) == 'Y') {
                    mainImage = coronalImage;
                    lowerImageLeft = sagittalImage;
                    lowerImageRight = axialImage;
                } else if (orientation.charAt(2) == 'Z') {
                    mainImage = axialImage;
                    lowerImageLeft = coronalImage;
                    lowerImageRight = sagittalImage;
                }
            }

            // The three flags mark the main, lower-left and lower-right roles.
            mainImage.setMainImageState(true, false, false);
            lowerImageLeft.setMainImageState(false, true, false);
            lowerImageRight.setMainImageState(false, false, true);

            // Each view receives its in-plane width and height, the longest dimension, and the
            // slice count along its normal, then the matching voxel sizes. The last argument is 0
            // for axial, 1 for coronal and 2 for sagittal. For example, coronal uses X by Z
            // in-plane and steps through Y.
            axialImage.setInitData(volume, overlayManager.getAllOverlays(), volume.getXDim(), volume.getYDim(), getLongestDim(), volume.getZDim(), volume.getXSize(), volume.getYSize(), volume.getZSize(), getLongestDimSize(), 0);
            coronalImage.setInitData(volume, overlayManager.getAllOverlays(), volume.getXDim(), volume.getZDim(), getLongestDim(), volume.getYDim(), volume.getXSize(), volume.getZSize(), volume.getYSize(), getLongestDimSize(), 1);
            sagittalImage.setInitData(volume, overlayManager.getAllOverlays(), volume.getYDim(), volume.getZDim(), getLongestDim(), volume.getXDim(), volume.getYSize(), volume.getZSize(), volume.getXSize(), getLongestDimSize(), 2);

            // Each view's crosshair is placed from the current slices of the other two views. This
            // must come after setInitData has set up those slices.
            axialImage.setCrosshairPosition(sagittalImage.getCurrentSlice(), coronalImage.getCurrentSlice());
            coronalImage.setCrosshairPosition(sagittalImage.getCurrentSlice(), axialImage.getCurrentSlice());
            sagittalImage.setCrosshairPosition(coronalImage.getCurrentSlice(), axialImage.getCurrentSlice());

            mainImage.setShowCrosshairs(isShowingMainCrosshairs());
            lowerImageLeft.setShowCrosshairs(isShowingLowerCrosshairs());
            lowerImageRight.setShowCrosshairs(isShowingLowerCrosshairs());

            axialImage.setOrientationCertainty(getOrientationCertainty());
            coronalImage.setOrientationCertainty(getOrientationCertainty());
            sagittalImage.setOrientationCertainty(getOrientationCertainty());

            axialImage.setShowLineLength(isShowingRuler());
            coronalImage.setShowLineLength(isShowingRuler());
            sagittalImage.setShowLineLength(isShowingRuler());

            axialImage.setShowLineAngle(isShowingAngle());
            coronalImage.setShowLineAngle(isShowingAngle());
            sagittalImage.setShowLineAngle(isShowingAngle());

            axialImage.setShowOrientation(isShowingOrientation());
            coronalImage.setShowOrientation(isShowingOrientation());
            sagittalImage.setShowOrientation(isShowingOrientation());

            updateShowOverlay();

            histogram = new Histogram(this);
            crosssection = new Crosssection(this);
            timeseries = new Timeseries(this);

            initializeROIManager();
            initializeLOIManagers();
            initializePOIManager();

            this.setVisible(true);
            this.setDoubleBuffered(true);
            this.setOpaque(true);
            this.setBackground(Constants.BACKGROUND_COLOR);
            this.setLayout(new OverlayLayout(this));

            // Under OverlayLayout all three views share the same area. Swing paints children added
            // earlier on top of those added later, so the lower views sit above the main view.
            this.add(lowerImageLeft);
            this.add(lowerImageRight);
            this.add(mainImage);

            this.validate();

            calculateScreenSliceTransforms();
            super.initializeViewer();
            updateTransformMode();
            updatelutManager();

            windowManager = new ViewerWindowManager(mango, this);

            // Runs on this thread when sameThread is true.
            volumeLoaded(true, sameThread);

            // While a start operation is pending, the progress bar keeps running.
            // volumeOperationCompleted clears the pending operation.
            if (startOperation == null) {
                endIndeterminateProgressBar();
            }

        } catch (Exception ex) {
            System.err.println("Problem initializing image!");
            System.err.println("initializeViewer(): " + ex.getMessage());
            ex.printStackTrace();

            endIndeterminateProgressBar();

            showErrorDialog("Problem initializing image!", "Image Load Failed");
            volumeLoaded(false);
        }
    }

    public void closeAssociatedWindow(String aDescription) {
        windowManager.closeAssociatedWindow(aDescription);
    }

    public void associatePluginWindow(String aDescription, JFrame aFrame) {
        ViewerAssociatedWindow vaw = new ViewerAssociatedWindow(this, aFrame, aDescription);
        windowManager.associate(vaw);
        KeyEventManager.addSource(aFrame);
    }

    public void associateWindow(ViewerAssociated aWindow) {
        windowManager.associate(aWindow);
    }

    public ViewerAssociated[] getAllAssociatedWindows() {
        if (windowManager != null) {
            return windowManager.getAllViewerAssociatedWindows();
        } else {
            // Returns null until initializeViewer has created the window manager.
            return null;
        }
    }

    public boolean canUpdateMenu() {
        // Menu updates are refused while a revert is in progress.
        boolean canUpdate = !revertingToSaved;
        return canUpdate;
    }

    public void setROIFile(URI uri) {
        // Only file URIs set the ROI file. Any other URI leaves the previous value unchanged.
        if (Utilities.URIisFile(uri)) {
            roiFileGZIP = new File(uri);
        }
    }

    public void setPublic(boolean isPublic) {
        volume.setPublic(isPublic);
    }

    ///
    ///
    /// Interface-Specific Action Methods
    ///
    ///

    public void roiSaved(final boolean success, final BufferedOutputStream output) {
        // Runs later on the Swing event thread.
        Runnable runner = new Runnable() {
            public void run() {
                if (output != null) {
                    try {
                        // A failure to close the stream is ignored.
                        output.close();
                    } catch (Exception ex) {
                    }
                }

                // Cleared before the close check below, so that check sees the ROI save as
                // finished.
                roiManagerWillBeSaved = false;

                if (success) {
                    roiManager.setAsSaved();
                    loiManagerAxial.setDirtyState(false);
                    loiManagerCoronal.setDirtyState(false);
                    loiManagerSagittal.setDirtyState(false);
                    poiManager.setDirtyState(false);

                    updateWindowTitle();
                    updateFrameMenu();

                    // The viewer closes only when neither save is still pending.
                    if (closeOnSave && !volumeWillBeSaved && !roiManagerWillBeSaved) {
                        cleanUp();
                    }
                } else { // if the ROI file is not saved for any reason
                    // A failed ROI save cancels both closing and application exit.
                    setClosing(false);
                    Mango.clearIsExiting();
                }
            }
        };

        SwingUtilities.invokeLater(runner);
    }

    //
    // VolumeUser Interface Methods
    //

    public void volumeRevertedToSaved(final boolean success) {
        // Keeps a reference to the viewer for use inside the Runnable.
        final OrthogonalViewer viewer = this;

        Runnable runner = new Runnable() {
            public void run() {
            	if(success) {
                    volume.setUser(viewer);
                    volume.setImageStatsUser(viewer);
    				volume.setProgressBarListener(toolBox);

                    if (frame != null) {
                        frame.updateMenu();
                    }

                    screenVol.originImage = volume.getOrigin();
                    updateOriginDiff();

                    // Uses the stored display range if it is not empty, and falls back to the
                    // image range otherwise.
                    if (volume.getDisplayMax() > volume.getDisplayMin()) {
                        screenVol.setScreenMin(volume.getDisplayMin());
                        screenVol.setScreenMax(volume.getDisplayMax());
                    } else {
                        screenVol.setScreenMin(volume.getImageMin());
                        screenVol.setScreenMax(volume.getImageMax());
                    }
                    
                    screenVol.updateScreenRatio();
                    updateScreenSlices();
                    
                    toolBox.updateCurrentState();

                    // If the screen range is still empty, max/min is recomputed. revertingToSaved
                    // stays set in that case, because only the other branches clear it here.
                    if (screenVol.getScreenMax() <= screenVol.getScreenMin()) {
                    	volume.findMaxMin(screenVol);
                    } else {
                        revertingToSaved = false;
                    }
                } else {
                    revertingToSaved = false;
                }

                endIndeterminateProgressBar();
                updateWindowTitle();
                setNavigationDisabled(false);

                // Loading the next viewer waits until the revert callback has run. The flag is
                // reset afterwards.
                if (loadNextAfterRevert) {
                    mango.loadNextViewer();
                    loadNextAfterRevert = false;
                }
            }
        };

        SwingUtilities.invokeLater(runner);
    }

    public void volumeOperationCompleted(final boolean success, final boolean dataScalesWereApplied, final String message) {
        Runnable runner = new Runnable() {
            public void run() {
                if (success) {
                    // Only the first completion after a pending start operation refreshes the
                    // range, clears the operation and reinitializes the ROI manager. In global
                    // mode with the base image, the global range is updated instead of recomputing
                    // max/min.
                    if (startOperation != null) {
                        if (toolBox.isGlobal()) {
                            if (getToolBoxState().screenVol.isBaseImage()) {
                                toolBox.updateGlobalRange();
                                updateViewer();

                            } else {
                                getToolBoxState().screenVol.getVolume().findMaxMin(getToolBoxState().screenVol);
                            }

                        } else {
                            getToolBoxState().screenVol.getVolume().findMaxMin(getToolBoxState().screenVol);
                        }

                        startOperation = null;
                        initializeROIManager();

                    } else {
                        getToolBoxState().screenVol.getVolume().findMaxMin(getToolBoxState().screenVol);
                    }
                } else {
                    showErrorDialog("Problem accessing work files!", "Image Operation Failed");
                }

                // The menu is refreshed whether the operation succeeded or failed.
                frame.updateMenu();
            }
        };

        SwingUtilities.invokeLater(runner);
    }

    public void volumeSaved(final boolean success, final boolean doReload, final ProgressBar pb, final Volume overlayToClear, final boolean isCopy) {
        Runnable runner = new Runnable() {
            public void run() {
                if (isCopy && pb != null) {
                    pb.setIndeterminateMode(false);
                    pb.setValue(pb.getMax());
                }

                boolean reload = doReload;

                // A saved copy never triggers a reload.
                if (isCopy) {
                    reload = false;
                }

                // Cleared before the close check below, so the check sees the volume save as
                // finished.
                volumeWillBeSaved = false;
                volumeWillBeReloaded = reload;
                // The transform and overlay are reset to 0 whether or not the save succeeded.
                setCurrentTransform(0);
                setCurrentOverlay(0);

                if (success) {
                    updateWindowTitle();
                    isTempImage = false;

                    // The viewer closes only if no ROI save is pending and the save was not a
                    // copy. The return skips the reload, the deferred ROI save and the re-enabling
                    // of navigation.
                    if (closeOnSave && !volumeWillBeSaved && !roiManagerWillBeSaved && !isCopy) {
                        if (pb != null) {
                            pb.setIndeterminateMode(false);
                            pb.setValue(pb.getMax());
                        }

                        cleanUp();
                        return;
                    } else if (frame != null) {
                        frame.updateMenu();
                    }

                    if (reload) {
                    	if(volume.hasLoadableHeaderType()) {
                        	mango.addToRecentFilesList(getLoadedFile().toURI());
                    	}

                        if (overlayToClear != null) {
                            removeOverlay(overlayManager.getOverlay(overlayToClear));
                        }

                        reloadImage(getLoadedURI(), pb);
                    } else {
                        if (pb != null) {
                            pb.setIndeterminateMode(false);
                            pb.setValue(pb.getMax());
                        }

                        Mango.updateImageBrowser(getLoadedFile());
                    }

                    // A pending ROI save runs only after the volume has been saved.
                    if (roiManagerWillBeSaved) {
                        writeROI(null);
                    }
                } else {
                    showErrorDialog("There was a problem saving the image!", "Error");
                    Mango.clearIsExiting();

                    if (pb != null) {
                        pb.setIndeterminateMode(false);
                        pb.setValue(pb.getMax());
                    }

                    // A failed save never reloads.
                    volumeWillBeReloaded = false;
                }

                setNavigationDisabled(false);
            }
        };

        SwingUtilities.invokeLater(runner);
    }
}
