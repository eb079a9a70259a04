package edu.garsalio.ric.mango.viewerslice;
import edu.garsalio.ric.mango.Mango;
import edu.garsalio.ric.mango.ViewerController;
import edu.garsalio.ric.mango.components.progressbar.ProgressBar;
import edu.garsalio.ric.mango.core.Capturable;
import edu.garsalio.ric.mango.dialogs.script.Recordable;
import edu.garsalio.ric.mango.platform.Platform;
import edu.garsalio.ric.mango.viewerslice.components.labeleditor.SeriesLabelEditorUser;
import edu.garsalio.ric.mango.viewerslice.core.SliceDirectionListener;
import edu.garsalio.ric.mango.viewerslice.core.ViewerListener;
import edu.garsalio.ric.mango.viewerslice.dialogs.cluster.overlay.ClusterAnalysisTool;
import edu.garsalio.ric.mango.viewerslice.dialogs.cluster.roi.ClusterROIAnalysisTool;
import edu.garsalio.ric.mango.viewerslice.dialogs.logical.LogicalAnalysisTool;
import edu.garsalio.ric.mango.viewerslice.dialogs.logical.operations.LogicalOpListener;
import edu.garsalio.ric.mango.viewerslice.dialogs.roiinspector.ROIInspectorTool;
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
import edu.garsalio.ric.utilities.FileUtilities;
import edu.garsalio.ric.volume.Analysis;
import edu.garsalio.ric.volume.ImageDimensions;
import edu.garsalio.ric.volume.InvalidHeaderException;
import edu.garsalio.ric.volume.LabelListener;
import edu.garsalio.ric.volume.Volume;
import edu.garsalio.ric.volume.VolumeIOException;
import edu.garsalio.ric.volume.VolumeListener;
import edu.garsalio.ric.volume.VolumeUser;
import edu.garsalio.ric.volume.operations.OperationListener;
import edu.garsalio.ric.volume.operations.filter.FilterBuffer;
import edu.garsalio.ric.volume.operations.stats.LineStatROIOp;
import edu.garsalio.ric.volume.operations.stats.PointStatROIOp;
import java.awt.dnd.DropTargetListener;
import java.awt.event.KeyListener;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import javax.swing.JPanel;

@SuppressWarnings("serial")
public class SliceViewer extends JPanel implements Capturable, DropTargetListener, KeyListener, LabelListener, LineListener, LineUser, MetadataUser, OperationListener, PointListener, PointUser, ROIClipboardUser, ROILabelUser, ROIListener, ROIUser, Recordable, SeriesLabelEditorUser, LogicalOpListener, SurfaceIOListener, ViewerController, VolumeListener, VolumeManager, VolumeUser {
    private ClusterAnalysisTool clusterAnalysis;
    private ClusterROIAnalysisTool clusterROIAnalysis;
    private File roiFileGZIP;
    private FilterBuffer filterBuffer;
    private LOIManager loiManagerAxial;
    private LOIManager loiManagerCoronal;
    private LOIManager loiManagerSagittal;
    private LogicalAnalysisTool logicalManager;
    private Mango mango;
    private OverlayManager overlayManager;
    private POIManager poiManager;
    private ROIInspectorTool roiInspector;
    private ROIManager roiManager;
    private ScreenSlice axialImage;
    private ScreenSlice coronalImage;
    private ScreenSlice sagittalImage;
    private ScreenVolume baseScreenVolume;
    private SurfaceViewer surfaceRender;
    private Toolbox toolBox;
    private Vector<ViewerListener> listeners;
    private Vector<WeakReference<SliceDirectionListener>> sliceDirectionListeners;
    private ViewerFrame frame;
    private Volume volume;
    private boolean isTempImage;
    private boolean revertingToSaved;
    private boolean volumeWillBeReloaded;
    protected ScreenSlice lowerImageLeft;
    protected ScreenSlice lowerImageRight;
    protected ScreenSlice mainImage;
    
    /**
     * True if any of the three LOI managers reports use, which can hold even when none has shapes.
     */
    private boolean loiManagersHaveBeenUsed() {
        return loiManagerAxial.isUsed() || loiManagerCoronal.isUsed() || loiManagerSagittal.isUsed();
    }
    
    private boolean loiManagersHaveShapes() {
        return loiManagerAxial.hasShapes() || loiManagerCoronal.hasShapes() || loiManagerSagittal.hasShapes();
    }
    
    private ClusterAnalysisTool makeClusterAnalysis() {
        clusterAnalysis = new ClusterAnalysisTool(mango,this);
        associateWindow(clusterAnalysis);
        return clusterAnalysis;
    }
    
    private ClusterROIAnalysisTool makeClusterROIAnalysis() {
        clusterROIAnalysis = new ClusterROIAnalysisTool(this);
        associateWindow(clusterROIAnalysis);
        return clusterROIAnalysis;
    }

    /**
     * Builds the name from the loaded file's name; null when no file is loaded.
     */
    private File makeFile(String suffix, String ext) {
        File returnFile = null;

        if (getLoadedFile() != null) {
            returnFile = makeFile(getLoadedFile().getName(), suffix, ext);
        }

        return returnFile;
    }
 
    /**
     * The name is cut at its first dot, so "brain.nii.gz" with "_roi" and ".nii.gz" becomes
     * "brain_roi.nii.gz". If that exists, a counter starting at 2 goes after the suffix:
     * "brain_roi2.nii.gz", then "brain_roi3.nii.gz". The file lands beside the loaded file, or on
     * the desktop if that directory fails the write test. Returns null when nothing is loaded.
     */
    private File makeFile(String fileName, String suffix, String ext) {
        File returnFile = null;

        if (getLoadedFile() != null) {
            String fileDir = getLoadedFile().getParent();

            File directory = getLoadedFile().getParentFile();

            boolean canCreate = FileUtilities.writeTest(directory);
            if (!canCreate) {
                fileDir = Platform.getDesktopDir().toString();
            }

            if (fileName.indexOf('.') != -1) {
                returnFile = new File(fileDir, fileName.substring(0, fileName.indexOf('.')) + suffix + ext);
            }
            else {
                returnFile = new File(fileDir, fileName + suffix + ext);
            }

            int ctr = 2;

            while (returnFile.exists()) {
                if (fileName.indexOf('.') != -1) {
                    returnFile = new File(fileDir, fileName.substring(0, fileName.indexOf('.')) + suffix + ctr + ext);
                }
                else {
                    returnFile = new File(fileDir, fileName + suffix + ctr + ext);
                }

                ctr++;
            }
        }

        return returnFile;
    }

    private void makeFilterBuffers() {
        ImageDimensions id = volume.getImageDimensions();
        int sliceSize = id.getNumVoxelsSlice();

        // The buffer is sized to one slice of voxels.
        filterBuffer = new FilterBuffer(volume, sliceSize, volume.getWorkBuffers(), volume.getVolumeIntercept());
    }

    private LogicalAnalysisTool makeLogicalManager() {
        logicalManager = new LogicalAnalysisTool(mango,this);
        associateWindow(logicalManager);
        return logicalManager;
    }
    
    private ROIInspectorTool makeROICounts() {
        roiInspector = new ROIInspectorTool(mango,this);
        associateWindow(roiInspector);

        return roiInspector;
    }

    private void makeROIGZIPFile() {
        // For temporary images, or when running as an applet, roiFileGZIP is left unchanged.
        if (!isTempImage && !mango.isApplet()) {
            roiFileGZIP = makeFile("_roi", ".nii.gz");
        }
    }

    /**
     * Every registered viewer listener is told, in registration order, that this viewer is
     * closing.
     */
    private void notifyAllListenersOfClosing() {
        Enumeration<ViewerListener> en = listeners.elements();

        while (en.hasMoreElements()) {
            ViewerListener vl = en.nextElement();

            vl.viewerClosing(this);
        }
    }

    /**
     * Listeners are held weakly. Collected entries are skipped but stay in the vector.
     */
    private void notifySliceDirectionListeners() {
        Iterator<WeakReference<SliceDirectionListener>> it = sliceDirectionListeners.iterator();

        while (it.hasNext()) {
            WeakReference<SliceDirectionListener> wf = it.next();
            SliceDirectionListener sdl = wf.get();

            if (sdl != null) {
                sdl.sliceDirectionChanged(mainImage.getSliceDirection());
            }
        }
    }

    private void pasteLOI() {
        Mango.getClipboardLoi().paste(loiManagerAxial, loiManagerCoronal, loiManagerSagittal);

        deselectAllLOIs();
        repaint();
    }

    private void pastePOI() {
        // Existing points are deselected before the paste, whereas LOIs are deselected after
        // theirs.
        poiManager.deselectAll();

        Mango.getClipboardPoi().paste(poiManager);

        repaint();
    }

    /**
     * The clipboard is pointed at this viewer before the paste, and existing ROI selections are
     * cleared first.
     */
    private void pasteROI(boolean sameThread) {
        Mango.getClipboardRoi().setCurrentUser(this);

        roiManager.deselectAll();
        roiManager.paste(sameThread);
    }

    /**
     * The surface view changes only when the caller asks for it and the surface is syncing shapes.
     * Adding a point also calls updateSurface, while deleting one does not.
     */
    private void pointAdded(POI point, boolean updateSurface) {
        if ((roiInspector != null) && roiInspector.isVisible()) {
            roiInspector.updateCounts();
        }

        if (updateSurface && surfaceRender != null && surfaceRender.isSyncingShapes()) {
            surfaceRender.addMarker(point);
            updateSurface();
        }
    }

    private void pointDeleted(POI point, boolean updateSurface) {
        if ((roiInspector != null) && roiInspector.isVisible()) {
            roiInspector.updateCounts();
        }

        if (updateSurface && surfaceRender != null && surfaceRender.isSyncingShapes()) {
            surfaceRender.deleteROIPoint(point);
        }
    }

    /**
     * Builds the buffer on first use and initializes it once; later calls reuse it.
     */
    private void prepareFilter() {
        if (filterBuffer == null) {
            makeFilterBuffers();
        }

        if (!filterBuffer.isInitialized()) {
            filterBuffer.initialize();
        }
    }
    
    /**
     * With sameThread false, the read runs on a new thread and this method returns at once.
     */
    private void readOldROIFormat(URI externalROIFile, boolean sameThread) {
        if(sameThread) {
            doReadOldROIFormat(externalROIFile);
        } else {
            Thread workThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    doReadOldROIFormat(externalROIFile);
                }
            });

            workThread.start();
        }
    }

    private void reconcileOverlayTimeseries() {
        reconcileOverlayTimeseries(findTopOverlayTimeseries());
    }
    
    private void reconcileOverlayTimeseries(ScreenVolume refTimeseries) {
        if (hasOverlayTimeseries()) {
            if (isWorldMode() && allForcedWorldTimeMode()) {
                // In world mode, when every overlay is forced to world time, the overlays get the
                // reference series' timeframe multiplied by its timepoint; a timeframe of 2 at
                // timepoint 3 gives 6. Otherwise the raw timepoint index is passed.
                setOverlaysTimepoint(refTimeseries.getVolume().getTimeframe() * refTimeseries.getVolume().getCurrentTimepoint());
            } else {
                setOverlaysTimepoint(refTimeseries.getVolume().getCurrentTimepoint());
            }
        }
    }

    /**
     * Resets the overlay's screen range to its full image range. When overlays are grouped, the
     * group range is reset too, and the global setting also initializes the group overlay through
     * Mango with this viewer.
     */
    private void reinitializeOverlay(ScreenVolume overlay) {
        overlay.setScreenMin(overlay.getVolume().getImageMin());
        overlay.setScreenMax(overlay.getVolume().getImageMax());

        if (toolBox.isOverlayGroup()) {
            setOverlayGroupScreenMin(overlay.getVolume().getImageMin());
            setOverlayGroupScreenMax(overlay.getVolume().getImageMax());

            if (toolBox.isGlobal()) {
                Mango.initializeGroupOverlay(this);

            }
        }

        overlay.updateScreenRatio();
        toolBox.updateCurrentState();

        clearOverlayData();
        updateScreenSlices();
    }

    /**
     * Restores the lookup table and sets the screen range to the volume's full image range.
     */
    private void reinitializeScreenValues() {
        baseScreenVolume.getLookupTableManager().initLUT();
        baseScreenVolume.setScreenMin(volume.getImageMin());
        baseScreenVolume.setScreenMax(volume.getImageMax());
        baseScreenVolume.updateScreenRatio();

        toolBox.updateCurrentState();

        if (isViewerInitialized()) {
            volume.setDisplayValues(baseScreenVolume.getScreenMax(), baseScreenVolume.getScreenMin());

            // A revert or a pending reload pushes display values without dirtying the header. The
            // revert flag is reset below in every case.
            if(!revertingToSaved && !volumeWillBeReloaded) {
                volume.setHeaderAsDirty();
            }
       }

        revertingToSaved = false;

        updateScreenSlices();
        repaint();
    }

    private void reinitializeViewer() {
        setOrientationCertainty(volume.getOrientationCertainty());

        setLongestDim();

        // Crosshair visibility is read before setInitData and applied again afterwards. The
        // lower-left view takes the lower-right view's setting.
        boolean mainCrosshairsShow = mainImage.isShowCrosshairs();
        boolean lowerCrosshairsShow = lowerImageRight.isShowCrosshairs();

        // The last argument is the slice direction: 0 axial (X by Y, Z slices), 1 coronal (X by Z,
        // Y slices), 2 sagittal (Y by Z, X slices). The stats loops below use the same numbering.
        axialImage.setInitData(volume, overlayManager.getAllOverlays(), volume.getXDim(), volume.getYDim(), getLongestDim(), volume.getZDim(), volume.getXSize(), volume.getYSize(), volume.getZSize(), getLongestDimSize(), 0);
        coronalImage.setInitData(volume, overlayManager.getAllOverlays(), volume.getXDim(), volume.getZDim(), getLongestDim(), volume.getYDim(), volume.getXSize(), volume.getZSize(), volume.getYSize(), getLongestDimSize(), 1);
        sagittalImage.setInitData(volume, overlayManager.getAllOverlays(), volume.getYDim(), volume.getZDim(), getLongestDim(), volume.getXDim(), volume.getYSize(), volume.getZSize(), volume.getXSize(), getLongestDimSize(), 2);

        setShowMainCrosshairs(mainCrosshairsShow);
        setShowLowerCrosshairs(lowerCrosshairsShow);
        
        mainImage.setShowCrosshairs(mainCrosshairsShow);
        lowerImageRight.setShowCrosshairs(lowerCrosshairsShow);
        lowerImageLeft.setShowCrosshairs(lowerCrosshairsShow);

        // Transforms are calculated before the crosshairs are placed. Each view takes its
        // crosshair from the other two views' current slices.
        calculateScreenSliceTransforms();

        axialImage.setCrosshairPosition(sagittalImage.getCurrentSlice(), coronalImage.getCurrentSlice(), true, true, true);
        coronalImage.setCrosshairPosition(sagittalImage.getCurrentSlice(), axialImage.getCurrentSlice(), true, true, true);
        sagittalImage.setCrosshairPosition(coronalImage.getCurrentSlice(), axialImage.getCurrentSlice(), true, true, true);

        //only init roi manager and loi managers if dimensions are different
        boolean dimensionsChanged = (roiManager.getXDim() != (volume.getXDim() + 1)) || (roiManager.getYDim() != (volume.getYDim() + 1)) || (roiManager.getZDim() != (volume.getZDim() + 1));

        // The ROI manager stores each dimension one larger than the volume's getXDim, getYDim and
        // getZDim. Only when those sizes disagree are the ROI, LOI and POI managers rebuilt, so
        // existing shapes survive a reload of an image with the same size.
        if (dimensionsChanged) {
            initializeROIManager();
            initializeLOIManagers();
            initializePOIManager();
        }

        axialImage.updateOverlays();
        coronalImage.updateOverlays();
        sagittalImage.updateOverlays();
        updateHistogram();
    }

    private void reloadImage(URI file, ProgressBar pb) {
        try {
            if (pb != null) {
                pb.setIndeterminateMode(true);
            }

            // This must be set before the volume is cleared, so the reinitialization that follows
            // does not mark the header dirty. It is not cleared in this method.
            volumeWillBeReloaded = true;
            // Dropping the buffer makes the next prepareFilter build a new one sized for the
            // reloaded volume.
            filterBuffer = null; //force filter reset when reloading
            volume.clear(true);
            volume.preload();
            // The user, listener and label listener are registered again after clear and preload,
            // before the header is read.
            volume.setUser(this);
            volume.addListener(this);
            volume.setLabelListener(this);

            URI loadingURI = volume.readHeader(file);

            setLoadedURI(loadingURI);

            volume.doReadFiles();

            volume.readLabelData();

            volume.setProgressBarListener(toolBox);

            // When the stored maximum does not exceed the minimum, the range is recomputed by
            // scanning the series.
            if (volume.getImageMax() <= volume.getImageMin()) {
                volume.updateMaxMin(volume.findRangeSeries());
            }

            volume.updateDisplayRangeToImageRange();

            // Each handled failure below also calls volumeReloaded, with false. Any other
            // exception skips the callback, but the finally block still runs.
            volumeReloaded(true);
        } catch (InvalidHeaderException ex) {
            AppLogger.error(ex);
            showErrorDialog("Problem loading image file!", "Image Load Failed");
            volumeReloaded(false);
        } catch (VolumeIOException ex) {
            AppLogger.error(ex);
            showErrorDialog("Problem loading image file!", "Image Load Failed");
            volumeReloaded(false);
        } catch (UnsupportedEncodingException ex) {
            AppLogger.error(ex);
            showErrorDialog("Problem loading image file!", "Image Load Failed");
            volumeReloaded(false);
        } finally {
            // The bar is always set to full when the method leaves, even after a failed load.
            if (pb != null) {
                pb.setIndeterminateMode(false);
                pb.setValue(pb.getMax());
            }
        }        
    }

    /**
     * The listener is removed even when the overlay is not managed here. The index is taken before
     * removal and then passed to setCurrentOverlay.
     */
    private void removeOverlay(ScreenVolume overlay) {
        if (overlay != null) {
            overlay.getVolume().removeListener(this);
            int overlayIndex = overlayManager.getIndex(overlay);

            if (overlayIndex != -1) {
                overlayManager.removeOverlay(overlay);

                updateOverlays();
                setCurrentOverlay(overlayIndex);
                updateShowOverlay();

                toolBox.updateOverlayButton();
                toolBox.updateOverlayPopupMenu();
                toolBox.updateSlider();

                clearOverlayData();
                updateScreenSlices();
                updateSurface();
            }
        }
    }

    private void removeSeriesLabelEditor() {
        frame.removeSeriesLabelEditor();
    }

    private void resetAllClipboardsContents() {
        Mango.getClipboardRoi().reset();
        Mango.getClipboardLoi().reset();
        Mango.getClipboardPoi().reset();
    }

    /**
     * Puts every overlay time series back at timepoint 0.
     */
    private void resetOverlayTimeseries() {
        setOverlaysTimepoint(0);
    }

    /**
     * Direction 0 walks Z slices of the axial manager, 1 walks Y slices of the coronal one, and 2
     * walks X slices of the sagittal one. Any other value returns an empty list. Each selected
     * shape, or every shape when onlySelected is false, gets its own operation, and
     * operationFinished runs for each result.
     */
    private List<Analysis> runAllSliceStatsROILines(int sliceDirection, final boolean onlySelected) {
        List<Analysis> stats = new ArrayList<Analysis>();

        if (sliceDirection == 0) {
            for (int ctr = 0; ctr < volume.getZDim(); ctr++) {
                if (loiManagerAxial.hasShapes(ctr)) {
                    for (LOIShape shape = loiManagerAxial.getShape(ctr); shape != null; shape = shape.getNext()) {
                        if ((onlySelected && shape.isSelected()) || !onlySelected) {
                            Volume vol = getCurrentVolume();
                            LineStatROIOp op = new LineStatROIOp(this, vol, roiManager.getBuffer());
                            // Data comes from getCurrentVolume(), while the timepoint comes from
                            // the base volume.
                            Analysis result = op.process(shape, 0, volume.getCurrentTimepoint());
                            operationFinished(result, vol);
                            stats.add(result);
                        }
                    }
                }
            }
        } else if (sliceDirection == 1) {
            for (int ctr = 0; ctr < volume.getYDim(); ctr++) {
                if (loiManagerCoronal.hasShapes(ctr)) {
                    for (LOIShape shape = loiManagerCoronal.getShape(ctr); shape != null; shape = shape.getNext()) {
                        if ((onlySelected && shape.isSelected()) || !onlySelected) {
                            Volume vol = getCurrentVolume();
                            LineStatROIOp op = new LineStatROIOp(this, vol, roiManager.getBuffer());
                            Analysis result = op.process(shape, 0, volume.getCurrentTimepoint());
                            operationFinished(result, vol);
                            stats.add(result);
                        }
                    }
                }
            }
        } else if (sliceDirection == 2) {
            for (int ctr = 0; ctr < volume.getXDim(); ctr++) {
                if (loiManagerSagittal.hasShapes(ctr)) {
                    for (LOIShape shape = loiManagerSagittal.getShape(ctr); shape != null; shape = shape.getNext()) {
                        if ((onlySelected && shape.isSelected()) || !onlySelected) {
                            Volume vol = getCurrentVolume();
                            LineStatROIOp op = new LineStatROIOp(this, vol, roiManager.getBuffer());
                            Analysis result = op.process(shape, 0, volume.getCurrentTimepoint());
                            operationFinished(result, vol);
                            stats.add(result);
                        }
                    }
                }
            }
        }

        return stats;
    }
    
    /**
     * Same direction numbering as the line stats. Points are followed through the list for that
     * direction, and the timepoint comes from getCurrentVolume().
     */
    private List<Analysis> runAllSliceStatsROIPoints(int sliceDirection, final boolean onlySelected) {
        List<Analysis> stats = new ArrayList<Analysis>();

        if (sliceDirection == 0) {
            for (int ctr = 0; ctr < volume.getZDim(); ctr++) {
                for (POI poi = poiManager.getPOIs(ctr, 0); poi != null; poi = poi.getNextAxial()) {
                    if ((onlySelected && poi.isSelected()) || !onlySelected) {
                        Volume vol = getCurrentVolume();
                        PointStatROIOp op = new PointStatROIOp(this, vol, roiManager.getBuffer());
                        Analysis result = op.process(poi, getCurrentVolume().getCurrentTimepoint());
                        operationFinished(result, vol);
                        stats.add(result);
                    }
                }
            }
        } else if (sliceDirection == 1) {
            for (int ctr = 0; ctr < volume.getYDim(); ctr++) {
                for (POI poi = poiManager.getPOIs(ctr, 1); poi != null; poi = poi.getNextCoronal()) {
                    if ((onlySelected && poi.isSelected()) || !onlySelected) {
                        Volume vol = getCurrentVolume();
                        PointStatROIOp op = new PointStatROIOp(this, vol, roiManager.getBuffer());
                        Analysis result = op.process(poi, getCurrentVolume().getCurrentTimepoint());
                        operationFinished(result, vol);
                        stats.add(result);
                    }
                }
            }
        } else if (sliceDirection == 2) {
            for (int ctr = 0; ctr < volume.getXDim(); ctr++) {
                for (POI poi = poiManager.getPOIs(ctr, 2); poi != null; poi = poi.getNextSagittal()) {
                    if ((onlySelected && poi.isSelected()) || !onlySelected) {
                        Volume vol = getCurrentVolume();
                        PointStatROIOp op = new PointStatROIOp(this, vol, roiManager.getBuffer());
                        Analysis result = op.process(poi, getCurrentVolume().getCurrentTimepoint());
                        operationFinished(result, vol);
                        stats.add(result);
                    }
                }
            }
        }

        return stats;
    }
}
