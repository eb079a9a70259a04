package edu.garsalio.ric.mango.viewerslice;
import edu.garsalio.ric.mango.Mango;
import edu.garsalio.ric.mango.SliceListener;
import edu.garsalio.ric.mango.ViewerController;
import edu.garsalio.ric.mango.core.Capturable;
import edu.garsalio.ric.mango.dialogs.script.Recordable;
import edu.garsalio.ric.mango.dialogs.script.ScriptUtils;
import edu.garsalio.ric.mango.viewerslice.components.labeleditor.SeriesLabelEditorUser;
import edu.garsalio.ric.mango.viewerslice.core.CurrentVolumeListener;
import edu.garsalio.ric.mango.viewerslice.core.SliceDirectionListener;
import edu.garsalio.ric.mango.viewerslice.core.ViewerListener;
import edu.garsalio.ric.mango.viewerslice.dialogs.calculator.ImageCalculatorTool;
import edu.garsalio.ric.mango.viewerslice.dialogs.cluster.overlay.ClusterAnalysisTool;
import edu.garsalio.ric.mango.viewerslice.dialogs.logical.operations.LogicalOpListener;
import edu.garsalio.ric.mango.viewerslice.dialogs.roiinspector.ROIInspectorTool;
import edu.garsalio.ric.mango.viewerslice.dialogs.series.Timeseries;
import edu.garsalio.ric.mango.viewerslice.dialogs.series.TimeseriesTool;
import edu.garsalio.ric.mango.viewerslice.screen.OverlayManager;
import edu.garsalio.ric.mango.viewerslice.screen.ScreenSlice;
import edu.garsalio.ric.mango.viewerslice.screen.ScreenVolume;
import edu.garsalio.ric.mango.viewersurface.SurfaceViewer;
import edu.garsalio.ric.mango.viewersurface.operations.io.SurfaceIOListener;
import edu.garsalio.ric.mango.viewersurface.operations.io.SurfaceReader;
import edu.garsalio.ric.mango.window.Toolbox;
import edu.garsalio.ric.roi.MetadataUser;
import edu.garsalio.ric.roi.ROI;
import edu.garsalio.ric.roi.ROILabelUser;
import edu.garsalio.ric.roi.lines.LineListener;
import edu.garsalio.ric.roi.lines.LineUser;
import edu.garsalio.ric.roi.lines.display.LOIShape;
import edu.garsalio.ric.roi.lines.manager.LOIManager;
import edu.garsalio.ric.roi.mask.clipboard.ROIClipboardUser;
import edu.garsalio.ric.roi.mask.manager.ROIListener;
import edu.garsalio.ric.roi.mask.manager.ROIManager;
import edu.garsalio.ric.roi.mask.manager.ROIUser;
import edu.garsalio.ric.roi.points.POI;
import edu.garsalio.ric.roi.points.PointListener;
import edu.garsalio.ric.roi.points.PointUser;
import edu.garsalio.ric.roi.points.manager.POIManager;
import edu.garsalio.ric.utilities.AppLogger;
import edu.garsalio.ric.utilities.SwingWidgetUtilities;
import edu.garsalio.ric.volume.Analysis;
import edu.garsalio.ric.volume.Coordinate;
import edu.garsalio.ric.volume.ImageVolume;
import edu.garsalio.ric.volume.LabelListener;
import edu.garsalio.ric.volume.Volume;
import edu.garsalio.ric.volume.VolumeListener;
import edu.garsalio.ric.volume.VolumeUser;
import edu.garsalio.ric.volume.operations.OperationListener;
import edu.garsalio.ric.volume.operations.stats.SliceStatOp;
import edu.garsalio.ric.volume.operations.stats.SliceStatROIOp;
import edu.garsalio.ric.volume.operations.stats.VolumeStatOp;
import java.awt.dnd.DropTargetListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import javax.swing.JPanel;

/**
 * Used to display ScreenVolumes in the application. The SliceViewer contains
 * the main image component, the background volume and its overlay volumes.
 *
 */
public class SliceViewer extends JPanel implements
        Capturable, DropTargetListener, KeyListener, LabelListener, LineListener,
        LineUser, MetadataUser, OperationListener, PointListener, PointUser, 
        ROIClipboardUser, ROILabelUser, ROIListener, ROIUser, Recordable,
        SeriesLabelEditorUser, LogicalOpListener, SurfaceIOListener,
        ViewerController, VolumeListener, VolumeManager, VolumeUser {

    private Mango mango;
    //Core elements
    protected ScreenSlice mainImage;    
    private OverlayManager overlayManager;

    //ROIs
    private ROIManager roiManager;
    private LOIManager loiManagerSagittal, loiManagerCoronal, loiManagerAxial;
    private POIManager poiManager;

    private ClusterAnalysisTool clusterAnalysis;
    
    //ROI Extras
    private ROIInspectorTool roiInspector;
    private ImageCalculatorTool imageCalc;  //Image calculator
    private Timeseries timeseries;

    //Slice Images
    private ScreenSlice axialImage, coronalImage, sagittalImage;
    private Toolbox toolBox;
    private SurfaceViewer surfaceRender;
    
    //Listeners
    private Vector<ViewerListener> listeners;
    private Vector<WeakReference<SliceDirectionListener>> sliceDirectionListeners;
    private final List<CurrentVolumeListener> currentVolumeListeners;
    
    private Volume volume;

    //ROI File
    private File roiFileGZIP;

    //Status data
    private boolean closeOnSave,isCleared;
    private boolean roiManagerWillBeSaved, scriptWaiting, viewerInitialized, volumeWillBeReloaded;

    public boolean passesClusterRejection(int overlayIndex, int xLoc, int yLoc, int slice, int sliceDirection) {
        if (clusterAnalysis != null) {
            // Maps screen x/y plus slice into volume order by slice direction: 0 gives (x, y,
            // slice), 1 gives (x, slice, y), and any other value is treated as 2, giving (slice,
            // x, y).
            if (sliceDirection == 0)
                return clusterAnalysis.isVoxelValid(xLoc, yLoc, slice, overlayIndex);
            else if (sliceDirection == 1)
                return clusterAnalysis.isVoxelValid(xLoc, slice, yLoc, overlayIndex);
            else
                return clusterAnalysis.isVoxelValid(slice, xLoc, yLoc, overlayIndex);
        }
        
        // With no cluster analysis every voxel passes.
        return true;
    }

    @Override
    public void pasteCompleted(boolean success, String message) {
        if (!toolBox.isVOIMode()) {
            // Outside VOI mode, the pasted result is tied to the main image's current slice and
            // direction.
            roiManager.setSelectedSlice(getMainSliceNumber(), getMainSliceDirection());
        }
        roiManager.setDirty(true);
        updateROISlices();
        repaint();
    }

    //--PAUSE/RESUME METHODS ----------------------------------------------------
    public synchronized void pauseScriptForUserInput() {
        if (mango.isPlayingScript()) {
            scriptWaiting = true;
            mango.getToolBox().pauseScriptThread();
            
            // The flag is rechecked after every wake-up, so a wake-up that happens while
            // scriptWaiting is still true keeps the script paused. Only clearing scriptWaiting and
            // notifying on this viewer ends the wait.
            while (scriptWaiting) {
                try {
                    wait();
                } catch (InterruptedException ex) {
                    AppLogger.error(ex);
                }
            }
        }
    }
    
    /**
     * Calls updateViewer() on the event thread unless the viewer has been cleared.
     */
    public void pluginOperationCompleted() {
        // The cleared check runs on the event thread when the task executes, because the viewer
        // may be cleared after this call but before the task runs.
        SwingWidgetUtilities.invokeLaterSafely(new Runnable() {
            @Override
            public void run() {
                if (!isCleared()) {
                    updateViewer();
                }
            }
        });
    }
    
    @Override
    public void pointAdded(POI point) {
        // The listener path passes true, while removals started from the surface pass false.
        pointAdded(point, true);
    }

    @Override
    public void pointChanged(POI point) {
    }
    

    @Override
    public void pointChangingStopped(POI point) {
        // When a parent frame is set, it is cast to TimeseriesTool.
        if (timeseries.getParentFrame() != null)
            ((TimeseriesTool)timeseries.getParentFrame()).roiChanged(point);
        //Update the surface renderer
        if (surfaceRender != null && surfaceRender.isSyncingShapes())
            surfaceRender.updateROIPoint(point);
    }

    @Override
    public void pointDeleted(POI point) {
        pointDeleted(point, true);
    }

    @Override
    public void pointLabelChanged(POI point) {
        if (roiInspector != null && roiInspector.isVisible())
            roiInspector.updateLabels();
    }

    @Override
    public void pointSelectionChanged() {
        if (timeseries.getParentFrame() != null)
            ((TimeseriesTool)timeseries.getParentFrame()).selectionChanged();
    }

    /**
     * Selects the next used ROI color. Does nothing while the mouse is down.
     */
    public void quickROIColorKeyPressed() {
        // Ignored while the mouse is pressed or dragging, so the color cannot change in the middle
        // of a stroke.
        if (!mainImage.isDragging() && !mainImage.isPressed()) {
            roiManager.selectNextUsedROIColor();
            toolBox.updateCurrentState();
            updateViewer();
        }
    }

    /**
     * Changes the selected tool: with shift down to the next recent tool,
     * otherwise between the two quick key tools.<br/>
     * This does nothing if the mouse is down.
     * @param shiftDown
     */
    public void quickROIToolKeyPressed(boolean shiftDown) {
        if (!mainImage.isDragging() && !mainImage.isPressed()) {
            if (shiftDown)
                toolBox.setROIEditMode(mango.getNextRecentTool());
            else {
                // Toggles between the two quick-key tools. Any current mode other than the first,
                // including an unrelated tool, switches to the first.
                if (toolBox.getROIEditMode() == mango.getQuickKeyFirst()) {
                    toolBox.setROIEditMode(mango.getQuickKeySecond());
                    mango.setRecentTool(mango.getQuickKeySecond());
                }
                else {
                    toolBox.setROIEditMode(mango.getQuickKeyFirst());
                    mango.setRecentTool(mango.getQuickKeyFirst());
                }
            }
           
            // Active polylines are cleared and the structure element and cursor are rebuilt for
            // the newly selected tool.
            mango.clearActivePolylines();
            mainImage.updateStructureElement();
            mainImage.updateCursor();
            
            repaint();
        }
    }
    
    /**
     * Toggles the visibility of ROIs.
     */
    public void quickROIVisibleKeyPressed() {
        // Each press flips the current visibility, and both the viewer and the surface are
        // refreshed.
        setViewerHideROI(!isViewerHideROI());
        updateViewer();
        updateSurface();
    }
    
    public void quickThresholdKeyPressed(boolean shiftDown) {
        // Shift fills inside the selection and no shift fills outside. In multi-slice mode any
        // selected ROI is enough. Otherwise a selected ROI must lie in the current slice, or
        // nothing happens.
        if (shiftDown) {
            if (isMultiSliceMode()) {
                if (hasSelectedROIs())
                    doFillInsideROI();
            }
            else {
                if (hasSelectedROIInCurrentSlice())
                    doFillInsideROI();
            }
        }
        else {
            if (isMultiSliceMode()) {
                if (hasSelectedROIs())
                    doFillOutsideROI();
            }
            else {
                if (hasSelectedROIInCurrentSlice())
                    doFillOutsideROI();
            }
        }
    }
    
    public void readSurface(File file) {
        SurfaceReader sr = new SurfaceReader();
        sr.readFile(file, this, this, true);
    }

    @Override
    public void recordAction(String name) {
        recordAction(name, null);
    }

    @Override
    public void recordAction(String name, String[] argValues) {
        recordAction(name, argValues, false, this);
    }

    @Override
    public void recordAction(String name, String[] argValues, boolean forceNeedsUserInput) {
        recordAction(name, argValues, forceNeedsUserInput, this);
    }
    
    /**
     * Records the action only once the viewer has been initialized.
     */ 
    @Override
    public void recordAction(String name, String[] argValues, boolean forceNeedsUserInput, Recordable recordable) {
        // Actions made before the viewer is initialized are never recorded, so setup calls do not
        // end up in a script.
        if (viewerInitialized)
            mango.recordAction(name, argValues, forceNeedsUserInput, recordable);
    }

    /**
     * Records an action where a plugin was run.
     * @param pluginName
     * @param args 
     */
    public void recordPluginAction(String pluginName, String... args) {
        // The plugin name and arguments are converted to script text so the call can be replayed.
        recordAction("runPlugin", new String[]{ScriptUtils.convertString(pluginName), ScriptUtils.convertArray(args)});
    }

    /**
     * Reload the Volume after it has been manipulated, so that changes are not
     * permanent.
     */
    public void reload() {
        // Runs on the caller's thread with no script recording and no progress bar, unlike
        // reloadImage().
        reloadImage(getLoadedURI(), null);
    }

    /**
     * Reload the Volume after it has been manipulated, so that changes are not
     * permanent.
     */
    public void reloadImage() {
        // Set before the thread starts, so the flag is already true when the reload begins.
        volumeWillBeReloaded = true;
        recordAction("reload");
        
        // The reload runs on its own thread so the caller is not blocked. The progress bar
        // brackets only the reload call.
        Thread workThread = new Thread(new Runnable() {
            @Override
            public void run() {
                startIndeterminateProgressBar();
                reloadImage(getLoadedURI(), null);
                endIndeterminateProgressBar();
            }
        }, "BasicViewer.reloadImage() Thread");
        
        workThread.start();
    }

    public void removeAllOverlays() {
        Runnable runnable = new Runnable() {   
            @Override
            public void run() {
                doRemoveAllOverlays();
            }            
        }; 
        
        // Blocks until every overlay is removed, so callers can rely on an empty overlay stack on
        // return.
        SwingWidgetUtilities.invokeAndWaitSafely(runnable);
    }
    
    public void removeCurrentVolumeListener(CurrentVolumeListener listener) {
        synchronized (currentVolumeListeners) {
            currentVolumeListeners.remove(listener);
        }
    }

    public void removeLineFromSurface(LOIShape loi) {
        if (loi == null)
            return;

        // Direction 0 is axial and 1 is coronal. Any other value goes to the sagittal manager.
        if (loi.getSliceDirection() == 0)
            loiManagerAxial.removeLOI(loi, false);
        else if (loi.getSliceDirection() == 1)
            loiManagerCoronal.removeLOI(loi, false);
        else
            loiManagerSagittal.removeLOI(loi, false);

        shapeDeleted(loi, false);
    }
    
    /**
     * Removes a ViewerListener from this viewer.
     *
     * @param aListener - ViewerListener to be removed from viewer.
     */
    public void removeListener(ViewerListener aListener) {
        listeners.remove(aListener);
    }
    
    /**
     * Used to remove a MouseListener from an ScreenSlice.
     *
     * @param ml - MouseListener to be removed from an ScreenSlice.
     * @param sliceDir - Specifies which ScreenSlice to remove the
     * MouseListener.
     */
    public void removeMouseListener(MouseListener ml, int sliceDir) {
        // Slice directions outside 0 to 2 are ignored silently.
        if (sliceDir == 0)
            axialImage.removeMouseListener(ml);
        else if (sliceDir == 1)
            coronalImage.removeMouseListener(ml);
        else if (sliceDir == 2)
            sagittalImage.removeMouseListener(ml);
    }
    
    /**
     * Used to remove a MouseMotionListener from an ScreenSlice.
     *
     * @param ml - MouseMotionListener to be removed from an ScreenSlice.
     * @param sliceDir - Specifies which ScreenSlice to remove the
     * MouseMotionListener.
     */
    public void removeMouseMotionListener(MouseMotionListener ml, int sliceDir) {
        if (sliceDir == 0)
            axialImage.removeMouseMotionListener(ml);
        else if (sliceDir == 1)
            coronalImage.removeMouseMotionListener(ml);
        else if (sliceDir == 2)
            sagittalImage.removeMouseMotionListener(ml);
    }

    /**
     * Remove the specified overlay
     *
     * @param volume - Overlay volume to remove.
     */
    public void removeOverlay(ImageVolume volume) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // A volume that is not a loaded overlay is ignored. Otherwise the toolbox, overlay
                // data, viewer and surface textures are refreshed, in that order, after the
                // removal.
                ScreenVolume screenVol = findOverlay((Volume)volume);
                
                if (screenVol != null) {
                    removeOverlay(screenVol);
                    mango.getToolBox().updateAfterRemoveVolume();
                    clearOverlayData();
                    updateViewer();
                    mango.getToolBox().updateSurfaceTextures();
                }
            }
        };
        
        // Blocks the caller until the removal and refresh are finished.
        SwingWidgetUtilities.invokeAndWaitSafely(runnable);
    }
    
    
    /**
     * Removes the overlay at the specified index.
     *
     * @param overlayIndex - Index to remove the overlay.
     */
    public void removeOverlay(int overlayIndex) {
        removeOverlay(overlayManager.getOverlay(overlayIndex));
    }

    /**
     * Only logs a warning.
     */
    @Deprecated
    public void removePluginOverlays() {
        // Kept for callers of the old method and has no effect.
        AppLogger.warn("removePluginOverlay() is deprecated");
    }

    /**
     * Removes a plugin drawn image from a ScreenSlice.
     *
     * @param pluginOverlay - The plugin overlay to remove.
     * @param sliceDirection - Specifies which ScreenSlice should have plugin
     * overlay removed from.
     */
    public void removePluginOverlay(BufferedImage pluginOverlay, int sliceDirection) {
        if (sliceDirection == 0)
            axialImage.removePluginOverlay(pluginOverlay);
        else if (sliceDirection == 1)
            coronalImage.removePluginOverlay(pluginOverlay);
        else if (sliceDirection == 2)
            sagittalImage.removePluginOverlay(pluginOverlay);
    }

    public void removePointFromSurface(POI poi) {
        poiManager.removePOI(poi, true, false);
        // Passes false, unlike the listener path through pointDeleted(POI).
        pointDeleted(poi, false);
    }

    /**
     * Removes a SliceDirectionListener from this viewer.
     *
     * @param sliceDirectionListener - SliceDirectionListener to be removed from viewer.
     */
    public void removeSliceDirectionListener(SliceDirectionListener sliceDirectionListener) {
        // Listeners are matched by identity, and only the first match is removed. Passing null
        // matches the first reference whose listener has already been collected.
        WeakReference<SliceDirectionListener> found = null;
        
        // The matching weak reference is removed after the loop.
        Iterator<WeakReference<SliceDirectionListener>> it = sliceDirectionListeners.iterator();
        while (it.hasNext()) {
            WeakReference<SliceDirectionListener> wf = it.next();
            SliceDirectionListener sdl = wf.get();

            if (sdl == sliceDirectionListener) {
                found = wf;
                break;
            }
        }

        if (found != null)
            sliceDirectionListeners.remove(found);
    }

    
    public void removeSliceListener(SliceListener sl, int sliceDirection) {
        if (sliceDirection == 0)
            axialImage.removeSliceListener(sl);
        else if (sliceDirection == 1)
            coronalImage.removeSliceListener(sl);
        else if (sliceDirection == 2)
            sagittalImage.removeSliceListener(sl);
    }

    /**
     * Removes the top-most loaded overlay
     */
    public void removeTopOverlay() {
        // The top overlay is the last index. An empty stack gives -1, and nothing is removed.
        int index = overlayManager.getNumInStack() - 1;

        if (index >= 0)
            removeOverlay(index);
    }

    public void reorderSurfaceOverlays() {
        // Reordering happens only when the renderer exists, is initialized, and both it and its
        // frame are visible.
        if (surfaceRender != null && surfaceRender.isInitialized()
                && surfaceRender.isVisible() && surfaceRender.isFrameVisible())
            surfaceRender.reorderSurfaceOverlays();
    }

    @Override
    public void resetAllClipboardsUndo() {
        // The clipboards of all five managers are reset together: the mask manager, the three line
        // managers and the point manager.
        roiManager.resetClipboards();
        loiManagerAxial.resetClipboards();
        loiManagerCoronal.resetClipboards();
        loiManagerSagittal.resetClipboards();
        poiManager.resetClipboards();
    }
    
    
    /**
     * Returns true if there is ROI data that can be saved.
     */
    public boolean roiCanBeSaved(boolean saveAs) {
        // A dirty manager is savable only for "save as" or when an ROI file already exists. A
        // plain save with no file returns false even when data changed. "Save as" can also succeed
        // on clean data when an ROI file can be written.
        if (roiManager != null && (saveAs || roiFileGZIP != null) &&
                (roiManager.isDirty() || hasDirtyLOIManager() || poiManager.isDirty()))
            return true;

        if (saveAs && canWriteROIFile())
            return true;

        return false;
    }

    @Override
    public void roiHasChanged(ROI roi, final String message, final long changedMask, final int changedSlice) {
        // The listener may be called off the event thread, so all view updates are posted to it.
        Runnable runner = new Runnable() {
            @Override
            public void run() {    
                updateScreenSlices();
                updateFrameMenu();
                updateROISlices();
                repaint();
                //Update the surface renderer
                if (surfaceRender != null && changedSlice != -2) {
                    // A changedSlice of -2 skips the surface update. A changedSlice of -1, or a
                    // mask with more than one bit set, redraws every slice of the surface shape.
                    // For example, mask 0b101 has two bits, so -1 is sent even if changedSlice is
                    // 12. Only a single-bit mask such as 0b100 passes slice 12 through.
                    if (changedSlice == -1 || Long.bitCount(changedMask) > 1)
                        surfaceRender.updateROIShape(changedMask, -1, getMainSliceDirection());
                    else
                        surfaceRender.updateROIShape(changedMask, changedSlice, getMainSliceDirection());
                }

                // When a parent frame is set, it is cast to TimeseriesTool.
                if (timeseries.getParentFrame() != null)
                    ((TimeseriesTool)timeseries.getParentFrame()).roiChanged(roi);

                if (imageCalc != null && imageCalc.getFrame().isVisible()) {
                    imageCalc.updateROIOptions();
                }

                if (roiInspector != null && roiInspector.isVisible())
                    roiInspector.updateCounts();

                //No ROI data left and no saved file, so nothing to save
                if (roiManager.getUsedMask() == 0L && (roiFileGZIP == null || !roiFileGZIP.exists())) {
                    roiManager.setDirty(false);
                    updateWindowTitle();
                }

                updateSelectedBoundsAndHandles();
            }
        };
        
        SwingWidgetUtilities.invokeLaterSafely(runner);
    }
    
    @Override
    public void roiSaved(final boolean success, final File file) {
        Runnable runner = new Runnable() {

            @Override
            public void run() {
                //Turn off the save action
                roiManagerWillBeSaved = false;

                if (success) {
                    roiManager.setAsSaved();
                    // All three line managers are marked clean along with the mask and point
                    // managers.
                    loiManagerAxial.setDirty(false);
                    loiManagerCoronal.setDirty(false);
                    loiManagerSagittal.setDirty(false);
                    poiManager.setDirty(false);
                    updateWindowTitle();
                    updateFrameMenu();

                    // The viewer closes only after a successful save. A failed save cancels both
                    // the viewer close and the application exit below.
                    if (closeOnSave)
                        cleanUp();
                }
                else {
                    //If in the process of closing, should stop the closing process
                    setClosing(false);
                    mango.clearIsExiting();
                }

                // The image browser is refreshed on both success and failure.
                mango.updateImageBrowser(file);
            }
        };

        SwingWidgetUtilities.invokeLaterSafely(runner);
    }

    @Override
    public void roiSelectionHasChanged() {
        Runnable runner = new Runnable() {
            @Override
            public void run() {
                if (timeseries.getParentFrame() != null)
                    ((TimeseriesTool)timeseries.getParentFrame()).selectionChanged();

                if (imageCalc != null && imageCalc.getFrame().isVisible())
                    imageCalc.updateROIOptions();

                updateScreenSlices();
                updateFrameMenu();
                updateROISlices();
                repaint();
            }
        };

        SwingWidgetUtilities.invokeLaterSafely(runner);
    }

    @Override
    public void roiSeriesStatusChanged() {
        SwingWidgetUtilities.invokeLaterSafely(new Runnable() {
            @Override
            public void run() {
                updateFrameMenu();
            }   
        });
    }
    
    /**
     * Adds a ROI of the specified type, size and location
     */
    public void runAddROI(Coordinate coor, double size, boolean sphere) {
        // The size is divided by each axis size and rounded to whole voxels. For example, size 10
        // with an x size of 2 gives 5, and size 3 with 2 gives round(1.5) = 2. A size under half
        // an axis size rounds to 0.
        int sizeX = (int)Math.round(size / volume.getXSize());
        int sizeY = (int)Math.round(size / volume.getYSize());
        int sizeZ = (int)Math.round(size / volume.getZSize());
        
        // A box is added when sphere is false, and a sphere when it is true.
        roiManager.runAddShape(coor, sizeX, sizeY, sizeZ, size, !sphere, sphere);
    }

    /**
     * Adds a ROI of the specified type, size and location
     */
    public void runAddROISlice(int sliceDirection, Coordinate coor, double size, boolean circle) {
        int sizeX = (int)Math.round(size / volume.getXSize());
        int sizeY = (int)Math.round(size / volume.getYSize());
        int sizeZ = (int)Math.round(size / volume.getZSize());

        // A square is added when circle is false, and a circle when it is true.
        roiManager.addShape2D(coor, sliceDirection, sizeX, sizeY, sizeZ, size, !circle, circle);
    }

    /**
     * Runs on the caller's thread and returns only when all slices are done.
     */
    public List<Analysis> runAllSliceStats(int sliceDirection) {
        // Obtain operation with currently loaded data
        SliceStatOp op = new SliceStatOp(this, getCurrentVolume());

        // Calculate all slice stats across entire series
        return op.calculateAllSliceStatsSync(sliceDirection, this);
    }

    public List<Analysis> runAllSliceStatsROI(int sliceDirection, long roiMask, boolean includePointsAndLines, boolean onlySelectedPoints, boolean onlySelectedLines) {
        List<Analysis> stats = new ArrayList<>();
        
        // Point and line stats come first in the returned list.
        if (includePointsAndLines) {
            stats.addAll(runAllSliceStatsROIPoints(sliceDirection, onlySelectedPoints));
            stats.addAll(runAllSliceStatsROILines(sliceDirection, onlySelectedLines));
        }

        // ROI stats are added only when ROIs are selected. roiMask is used only in that case, so
        // the result can hold just point and line stats or be empty.
        if (hasSelectedROIs()) {
            // Obtain operation with currently loaded data
            SliceStatROIOp op = new SliceStatROIOp(this, getCurrentVolume(),roiManager.getBuffer(), roiMask, roiManager);

            // Calculate all slice stats across entire series
            stats.addAll(op.calculateAllSliceStatsSync(sliceDirection, this));
        }
        
        return stats;
    }

    /**
     * Runs on the caller's thread and returns only after every volume is processed.
     */
    public List<Analysis> runAllVolumeStats() {
        // Obtain operation with currently loaded data
        VolumeStatOp op = new VolumeStatOp(this, getCurrentVolume());

        // Calculate volume stats (blocks until complete)
        return op.calculateAllVolumesStatsSync(this);
    }
}
