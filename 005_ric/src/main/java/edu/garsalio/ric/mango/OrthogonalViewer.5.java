package edu.garsalio.ric.mango;
import edu.garsalio.ric.roi.LOIManager;
import edu.garsalio.ric.roi.LOIShape;
import edu.garsalio.ric.roi.LOIShapeUser;
import edu.garsalio.ric.roi.POIUser;
import edu.garsalio.ric.roi.ROIClipboardUser;
import edu.garsalio.ric.utilities.JOptionPaneFocusable;
import edu.garsalio.ric.utilities.Utilities;
import edu.garsalio.ric.visualization.surface.MangoSurfaceViewer;
import edu.garsalio.ric.visualization.surface.SurfaceRenderer;
import edu.garsalio.ric.visualization.surface.io.SurfaceIOListener;
import edu.garsalio.ric.volume.ImageStatsUser;
import edu.garsalio.ric.volume.Volume;
import edu.garsalio.ric.volume.VolumeListener;
import edu.garsalio.ric.volume.VolumeUser;
import java.awt.event.KeyListener;
import java.io.BufferedOutputStream;
import java.io.File;
import java.net.URI;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.OverlayLayout;
import javax.swing.SwingUtilities;

/**
 * Image viewer that lays out axial, coronal and sagittal ScreenSlices, one as the main image and
 * two as lower images, and reacts to volume, ROI, line, point and surface events.
 */
public class OrthogonalViewer extends BasicViewer implements KeyListener,
                                                             VolumeUser,
                                                             VolumeListener,
                                                             ROIClipboardUser,
                                                             Capturable,
                                                             MangoSurfaceViewer,
                                                             ImageStatsUser,
                                                             LOIShapeUser,
                                                             ViewerController,
                                                             POIUser,
                                                             SurfaceIOListener {

    private ViewerFrame frame;
    private Mango mango;
    private ToolBox toolBox;
    private SurfaceRenderer surfaceRender;
    
    /**
     * Null until initializeViewer runs, and getAllAssociatedWindows returns null until then.
     */
    protected ViewerWindowManager windowManager;
    protected ViewerSyncer viewerSyncer;
    
    private ToolBoxState toolBoxState;
    private File roiFileGZIP;
    private Operation startOperation;
    private final boolean addToFrame;
    
    private boolean closeOnSave;
    private boolean volumeWillBeSaved;
    private boolean roiManagerWillBeSaved;
    
    private boolean singleSliceMode;
    private boolean multiSliceMode;
    private boolean orthoSliceMode;
    private boolean isTempImage;
    private boolean loadNextAfterRevert;
    private boolean orthoWide;
    
    protected boolean revertingToSaved;
    
    /** Maximum length of the image name */
    public static int MAXIMUM_WINDOW_TITLE_NAME_LENGTH = 25;    
    
    public void shapeDeleted(LOIShape aShape) {
        super.shapeDeleted(aShape);
        
        // Only a surface renderer that syncs shapes mirrors the deletion.
        if (surfaceRender != null) {
            if (surfaceRender.isSyncingShapes()) { //remove if there is one
                surfaceRender.deleteROILine(aShape);
            }
        }
    }
    
    
    
    /**
     * Direction 0 is axial, 1 is coronal, and any other value is sagittal.
     */
    public LOIManager getMainImageLOIManager() {
        if (mainImage.getSliceDirection() == 0) {
            return loiManagerAxial;
        } else if (mainImage.getSliceDirection() == 1) {
            return loiManagerCoronal;
        } else {
            return loiManagerSagittal;
        }
    }
    
    public boolean hasDirtyLOIManager() {
        return loiManagerAxial.isDirty() || loiManagerCoronal.isDirty() || loiManagerSagittal.isDirty();
    }
    
    public String getImageTitle() {
        return getImageTitle(screenVol);
    }
    
    /**
     * Returns null when the screen volume has no volume. A DICOM volume with a blank name falls
     * back to the file name.
     */
    public String getImageTitle(ScreenVolume sv) {
        String name = null;
        
        if (sv.getVolume() != null) {
            if (sv.getVolume().isDICOM()) {
                name = sv.getVolume().getDICOMName();
                
                // If the name isn't set, fall back to the filename
                if ((name == null) || (name.trim().length() == 0)) {
                    name = Utilities.getImageName(getLoadedFile(sv.getURI()).getName());
                }
            } else {
                name = Utilities.getImageName(getLoadedFile(sv.getURI()).getName());
            }
        }
        
        return name;
    }

    /**
     * Names longer than 25 characters are cut and get "...". For example, a 30-character name
     * becomes 28 characters.
     */
    public String getNiceImageTitle() {
        String name = getImageTitle(toolBoxState.screenVol);
        
        if (name.length() > MAXIMUM_WINDOW_TITLE_NAME_LENGTH) name = name.substring(0, MAXIMUM_WINDOW_TITLE_NAME_LENGTH) + "...";
        
        return name;
    }
    
    /**
     * A volume that can be saved is shown in brackets and takes precedence over an unsaved ROI,
     * which is shown in parentheses. For example, "[brain] (3 of 10) 200%".
     */
    public void updateWindowTitle() {
        if (!this.isClosing()) {
            String timeStr = "";
            String nameSuffix = "";
            String name;
            String prefix = "";
            String suffix = "";
            
            Volume currentVol = getCurrentVolume();
            
            if (volumeCanBeSaved()) {
                prefix = "[";
                suffix = "]";
                
                // Make Apple dot appear in close button
                frame.getRootPane().putClientProperty("Window.documentModified", Boolean.TRUE);
            } else if (roiCanBeSaved(true)) {
                prefix = "(";
                suffix = ")";
                
                // Make Apple dot appear in close button
                frame.getRootPane().putClientProperty("Window.documentModified", Boolean.TRUE);
            } else {
                // Make Apple dot not appear in close button
                frame.getRootPane().putClientProperty("Window.documentModified", Boolean.FALSE);
            }
            
            name = getNiceImageTitle();
            
            if (name != null) {
                if (currentVol != null) {
                    if (frame != null) {
                        if (currentVol.getNumTimepoints() > 1) {
                            // && binds tighter than ||, so a forced world display wins even when
                            // not in world mode.
                            if (toolBox.isWorldMode() && !currentVol.isForceDisplayIndex() || currentVol.isForceDisplayWorld()) {
                                timeStr = formatter.format(currentVol.getRealTimeOffset(currentVol.getCurrentTimepoint()))+" "+currentVol.getTimeUnitString();
                                
                                timeStr = " ("+timeStr+")";
                            } else if (currentVol.isLoadedTimepointRange()) {
                                int totalLoaded;
                                
                                if (currentVol.getNumTimepoints() == currentVol.getNumLoadedVolumes()) {
                                    totalLoaded = currentVol.getLoadedTimepointRangeFull();
                                } else {
                                    // When only part of the series is loaded, the total counts
                                    // from the range start. For example, min 5 with 10 loaded
                                    // volumes gives 14. With current timepoint 0 the title then
                                    // shows "5 of 14".
                                    totalLoaded = currentVol.getNumLoadedVolumes()+currentVol.getLoadedTimepointRangeMin()-1;
                                }
                                
                                timeStr = " ("+(currentVol.getLoadedTimepointRangeMin()+currentVol.getCurrentTimepoint())+" of "+totalLoaded+")";
                            } else {
                                // The timepoint is shown one-based, and the total is capped at the
                                // number of loaded volumes.
                                timeStr = " ("+(currentVol.getCurrentTimepoint()+1)+" of "+Math.min(currentVol.getNumTimepoints(), currentVol.getNumLoadedVolumes())+")";
                            }
                        } else if (currentVol.isLoadedSingleTimepoint()) {
                            nameSuffix = "-"+currentVol.getLoadedSingleTimepoint();
                        }
                    }
                }
            }
            
            String title = prefix+name+nameSuffix+suffix+timeStr;

            if (isZooming()) {
                title+=" "+getZoomString()+"%";
            }
            
            frame.setTitle(title);
        }
    }
    
    public boolean volumeCanBeSaved() {
        // Temp images can never be saved. Otherwise saving needs either a dirty, writable,
        // non-ASCII and overwritable image, or a writable volume whose header alone is dirty.
        if ((volume != null) && !isTempImage && ((volume.isDirty() && volume.isWritable(this.getLoadedFile()) && !volume.isASCII() && !volume.cannotBeOverwritten()) || ((volume.hasDirtyHeader() && !volume.hasDirtyImage()) && volume.isWritable(this.getLoadedFile())))) {
            return true;
        } else {
            return false;
        }
    }
    
    public boolean canBeSaved() {
        if ((volume != null) && (volumeCanBeSaved() || roiCanBeSaved(false))) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * With saveAs true, an ROI file does not need to be known yet. Otherwise roiFileGZIP must have
     * been set by setROIFile. Any dirty ROI, line or point manager counts.
     */
    public boolean roiCanBeSaved(boolean saveAs) {
        if ((roiManager != null) && (saveAs || (roiFileGZIP != null)) && (roiManager.isDirty() || (hasDirtyLOIManager()) || (poiManager.isDirty()))) {
            return true;
        } else {
            return false;
        }
    }
    
    public javax.swing.JFrame getFrame() {
        return frame;
    }
    
    public ViewerFrame getViewerFrame() {
        return frame;
    }

    /**
     * The frame must exist before syncing, because syncing reads the current coordinate. When
     * orientation certainty is 0 and warnings are enabled, choosing "Close" closes this viewer at
     * once.
     */
    public void addToFrame() {
        this.addKeyListener(this);
        frame = new ViewerFrame(mango, this);
        frame.initialize();
        
        viewerSyncer = mango.getViewerSyncer();
        
        // If synced by default then attempt to sync now that all the components are initialized
        if (isSynced()) viewerSyncer.sync(this, getCurrentCoordinate(), toolBox.getCoordinateType());
        
        requestFocusInWindow();  //This frame can regain keyboard events.
        
        mango.updateAllFunctionHotKeys();
        if (!mango.isWarningsDisable()) {
            int certainty = getOrientationCertainty();
            if (certainty == 0) {
                JOptionPaneFocusable jopf = new JOptionPaneFocusable(frame, "<html>Orientation cannot be determined, proceed with caution.<br><br><small><font color=\"gray\">Warnings can be disabled in Preferences.</font></small></html>", "Warning: Orientation", JOptionPane.WARNING_MESSAGE, null, JOptionPane.OK_CANCEL_OPTION, new String[] {"Continue", "Close"}, "Close");
                jopf.show();
                String returnValue = jopf.getReturnOption();
                if (returnValue.equals("Close")) this.close();
            }
        }
    }

    public void setShowOrientation(boolean bool) {
        super.setShowOrientation(bool);
        // Also stored in the static Mango field, so viewers set up later by initializeViewOptions
        // start with this choice.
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
    
    /**
     * Overlay code 0 means no overlay, so the index is -1 then.
     */
    public int getCurrentOverlayIndex() {
        return toolBoxState.overlay-1;
    }
    
    public int getCurrentOverlayCode() {
        return toolBoxState.overlay;
    }
    
    public boolean isOverlayMode() {
        return toolBoxState.overlay > 0;
    }
    
    /**
     * Main slice direction 0 puts axial on top, 1 coronal, and any other value sagittal. The other
     * two views fill the lower left and lower right in rotating order.
     */
    public void initializeViewOptions() {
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
        
        setShowROIMask(Mango.viewROIMask);
        setShowROIEdge(Mango.viewROIEdge);
        setShowROIStats(Mango.viewROIStats);
        setScrollwheelslices(Mango.isScrollwheelSlices());
        
        // View mode 2 is single slice, 0 is ortho and 1 is wide ortho. Multi-slice mode always
        // starts off.
        singleSliceMode = (Mango.viewMode == 2);
        orthoSliceMode = (Mango.viewMode == 0);
        orthoWide = (Mango.viewMode == 1);
        multiSliceMode = false;
        
        setShowMainCrosshairs(Mango.viewMainCrosshairs);
        setShowLowerCrosshairs(Mango.viewLowerCrosshairs);
        setShowOrientation(Mango.viewOrientation);

        setShowCurrentOverlay(Mango.viewOverlayCurrent);
        // Showing the current overlay and showing all overlays are always set opposite to each
        // other.
        setShowAllOverlay(!Mango.viewOverlayCurrent);
    }
    
    protected void initializeViewer() {
        initializeViewer(false);
    }
    
    /**
     * Builds the slices, managers and layout for the loaded volume. The order matters: the view
     * options pick the main and lower slices before their state is set, and setInitData must run
     * before the crosshairs read each slice's current slice. Any exception ends the progress bar,
     * shows a dialog and reports volumeLoaded(false).
     */
    private void initializeViewer(boolean sameThread) {
        try {
            toolBoxState = new ToolBoxState();
            initializeToolBoxState();
            
            overlayManager = new OverlayManager(this);
            
            axialImage =  new ScreenSlice(this);
            coronalImage =  new ScreenSlice(this);
            sagittalImage =  new ScreenSlice(this);
            
            initializeViewOptions();
            
            // Automatically choose single slice mode if volume has one slice
            if (volume.getImageDimensions().getSlices() == 1) {
                singleSliceMode = true;
                multiSliceMode = false;
                orthoSliceMode = false;
                
                String orientation = volume.getOrientationString();
                
                // The third character of the orientation string picks the main view: X gives
                // sagittal, Y coronal, Z axial. Any other character keeps the layout from
                // initializeViewOptions. The string must have at least three characters.
                if (orientation.charAt(2)=='X') {
                    mainImage = sagittalImage;
                    lowerImageLeft = axialImage;
                    lowerImageRight = coronalImage;
                } else if (orientation.charAt(2)=='Y') {
                    mainImage = coronalImage;
                    lowerImageLeft = sagittalImage;
                    lowerImageRight = axialImage;
                } else if (orientation.charAt(2)=='Z') {
                    mainImage = axialImage;
                    lowerImageLeft = coronalImage;
                    lowerImageRight = sagittalImage;
                }
            }
            
            mainImage.setMainImageState(true, false, false);
            lowerImageLeft.setMainImageState(false, true, false);
            lowerImageRight.setMainImageState(false, false, true);
            
            // Each slice gets its in-plane axes and then its depth axis: axial is X,Y with depth
            // Z, coronal is X,Z with depth Y, sagittal is Y,Z with depth X. The last argument is
            // the slice direction 0, 1 or 2 used by getMainImageLOIManager.
            axialImage.setInitData(volume, overlayManager.getAllOverlays(), volume.getXDim(), volume.getYDim(), getLongestDim(), volume.getZDim(),
                                volume.getXSize(), volume.getYSize(), volume.getZSize(), getLongestDimSize(), 0);
            coronalImage.setInitData(volume, overlayManager.getAllOverlays(), volume.getXDim(), volume.getZDim(), getLongestDim(), volume.getYDim(),
                                volume.getXSize(), volume.getZSize(), volume.getYSize(), getLongestDimSize(), 1);
            sagittalImage.setInitData(volume, overlayManager.getAllOverlays(), volume.getYDim(), volume.getZDim(), getLongestDim(), volume.getXDim(),
                                volume.getYSize(), volume.getZSize(), volume.getXSize(), getLongestDimSize(), 2);
            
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
            
            setVisible(true);
            
            setDoubleBuffered(true);
            setOpaque(true);
            setBackground(Constants.BACKGROUND_COLOR);
            
            setLayout(new OverlayLayout(this));
            
            this.add(lowerImageLeft);
            this.add(lowerImageRight);
            this.add(mainImage);
            
            this.validate();
            
            // Performed after the slices have been added and laid out
            calculateScreenSliceTransforms();
            
            super.initializeViewer();
            
            updateTransformMode();
            updatelutManager();
            
            windowManager = new ViewerWindowManager(mango, this);
            
            volumeLoaded(true, sameThread);
            
            // Ends the progress bar only once everything else is done
            if (startOperation == null) {
                endIndeterminateProgressBar();
            }
        } catch (Exception ex) {
            System.err.println("Problem initializing image!");
            System.err.println("initializeViewer(): "+ex.getMessage());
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
        // Registers the plugin frame as a key event source.
        KeyEventManager.addSource(aFrame);
    }

    public void associateWindow(ViewerAssociated aWindow) {
        windowManager.associate(aWindow);
    }
    
    public ViewerAssociated[] getAllAssociatedWindows() {
        if (windowManager != null) {
            return windowManager.getAllViewerAssociatedWindows();
        }
        
        return null;
    }
    
    public boolean canUpdateMenu() {
        boolean canUpdate = !revertingToSaved;
        
        return canUpdate;
    }

    public void setROIFile(URI uri) {
        // Only file URIs set the ROI file. Other URIs leave the previous value unchanged.
        if (Utilities.URIisFile(uri)) roiFileGZIP = new File(uri);
    }
    
    public void setPublic(boolean isPublic) {
        volume.setPublic(isPublic);
    }
    
    /**
     * Runs on the event thread. The stream is closed and any close error is ignored. The pending
     * flag is cleared before the close check, so a close requested on save happens only once the
     * volume save has also finished.
     */
    public void roiSaved(final boolean success, final BufferedOutputStream output) {
        Runnable runner = new Runnable() {
            public void run()
            {
                if (output != null) {
                    try {
                        output.close();
                    } catch (Exception ex) {}
                }
                
                roiManagerWillBeSaved = false;
                
                if (success) {
                    roiManager.setAsSaved();
                    loiManagerAxial.setDirtyState(false);
                    loiManagerCoronal.setDirtyState(false);
                    loiManagerSagittal.setDirtyState(false);
                    poiManager.setDirtyState(false);
                    
                    updateWindowTitle();
                    updateFrameMenu();
                    
                    if (closeOnSave && !volumeWillBeSaved && !roiManagerWillBeSaved) { // don't close until all is done
                        cleanUp();
                    }
                } else {
                    // A failed save cancels the pending close and the application exit.
                    setClosing(false);
                    Mango.clearIsExiting();
                }
            }
        };
        
        SwingUtilities.invokeLater(runner);
    }
    
    
    
    /**
     * Runs on the event thread. The viewer is reattached as user of the reverted volume. The
     * screen range is taken from the display range when that is valid, and from the image range
     * otherwise.
     */
    public void volumeRevertedToSaved(boolean success) {
        final OrthogonalViewer viewer = this;
        final boolean success2 = success;
        
        Runnable runner =  new Runnable() {
            public void run() {
                if (success2) {
                    volume.setUser(viewer);
                    volume.setImageStatsUser(viewer);
                    volume.setProgressBarListener(toolBox);
                    
                    if (frame !=  null) frame.updateMenu();

                    screenVol.originImage = volume.getOrigin();
                    updateOriginDiff();
                    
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

                    // An empty range is recomputed by findMaxMin, and revertingToSaved stays true,
                    // which keeps canUpdateMenu false.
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
                
                if (loadNextAfterRevert) {
                    mango.loadNextViewer();
                    // The flag is reset so the next viewer is loaded only once per revert request.
                    loadNextAfterRevert=false;
                }
            }
        };
        
        SwingUtilities.invokeLater(runner);
    }
    
    /**
     * Runs on the event thread. After a start operation in global mode, only the base image
     * updates the shared range, and other images recompute their own. startOperation is cleared
     * before the ROI manager is reinitialized.
     */
    public void volumeOperationCompleted(boolean success, boolean dataScalesWereApplied, final String message) {
        final boolean success2 = success;
                
        Runnable runner =  new Runnable() {
            public void run() {
                if (success2) {
                    if (startOperation != null) {
                        if (toolBox.isGlobal()) {
                            if (getToolBoxState().screenVol.isBaseImage()) { // in GLOBAL mode, the BASE is responsible for the range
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

                frame.updateMenu();
            }
        };
        
        SwingUtilities.invokeLater(runner);
    }

    
}
