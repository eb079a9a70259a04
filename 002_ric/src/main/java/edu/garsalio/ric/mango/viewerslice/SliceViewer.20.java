package edu.garsalio.ric.mango.viewerslice;
import edu.garsalio.ric.mango.Mango;
import edu.garsalio.ric.mango.ViewerController;
import edu.garsalio.ric.mango.core.Capturable;
import edu.garsalio.ric.mango.core.LoadItem;
import edu.garsalio.ric.mango.core.StringComparator;
import edu.garsalio.ric.mango.dialogs.imagebrowser.FileNode;
import edu.garsalio.ric.mango.dialogs.script.Recordable;
import edu.garsalio.ric.mango.dialogs.script.ScriptUtils;
import edu.garsalio.ric.mango.viewerslice.components.labeleditor.SeriesLabelEditorUser;
import edu.garsalio.ric.mango.viewerslice.core.SliceDirectionListener;
import edu.garsalio.ric.mango.viewerslice.core.ViewerListener;
import edu.garsalio.ric.mango.viewerslice.dialogs.cluster.overlay.ClusterAnalysisTool;
import edu.garsalio.ric.mango.viewerslice.dialogs.cluster.roi.ClusterROIAnalysisTool;
import edu.garsalio.ric.mango.viewerslice.dialogs.crosssection.Crosssection;
import edu.garsalio.ric.mango.viewerslice.dialogs.histogram.HistogramPanel;
import edu.garsalio.ric.mango.viewerslice.dialogs.logical.LogicalAnalysisTool;
import edu.garsalio.ric.mango.viewerslice.dialogs.logical.operations.LogicalOpListener;
import edu.garsalio.ric.mango.viewerslice.dialogs.roiinspector.ROIInspectorTool;
import edu.garsalio.ric.mango.viewerslice.dialogs.series.Timeseries;
import edu.garsalio.ric.mango.viewerslice.dialogs.series.TimeseriesTool;
import edu.garsalio.ric.mango.viewerslice.screen.OverlayManager;
import edu.garsalio.ric.mango.viewerslice.screen.ScreenSlice;
import edu.garsalio.ric.mango.viewerslice.window.ViewerFrame;
import edu.garsalio.ric.mango.viewersurface.SurfaceViewer;
import edu.garsalio.ric.mango.viewersurface.operations.io.SurfaceIOListener;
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
import edu.garsalio.ric.roi.points.PointListener;
import edu.garsalio.ric.roi.points.PointUser;
import edu.garsalio.ric.roi.points.manager.POIManager;
import edu.garsalio.ric.utilities.AppLogger;
import edu.garsalio.ric.volume.LabelListener;
import edu.garsalio.ric.volume.Volume;
import edu.garsalio.ric.volume.VolumeListener;
import edu.garsalio.ric.volume.VolumeUser;
import edu.garsalio.ric.volume.operations.OperationListener;
import java.awt.dnd.DropTargetListener;
import java.awt.event.KeyListener;
import java.lang.ref.WeakReference;
import java.util.TreeSet;
import java.util.Vector;
import javax.swing.JPanel;

/**
 * Panel showing one volume in axial, coronal and sagittal ScreenSlices. mainImage, lowerImageLeft
 * and lowerImageRight hold the slices on screen. It keeps a separate LOIManager per direction and
 * one ROI and POI manager shared by all three.
 */
public class SliceViewer extends JPanel implements Capturable, DropTargetListener, KeyListener, LabelListener, LineListener, LineUser, MetadataUser, OperationListener, PointListener, PointUser, ROIClipboardUser, ROILabelUser, ROIListener, ROIUser, Recordable, SeriesLabelEditorUser, LogicalOpListener, SurfaceIOListener, ViewerController, VolumeListener, VolumeManager, VolumeUser {
    private ClusterAnalysisTool clusterAnalysis;
    private ClusterROIAnalysisTool clusterROIAnalysis;
    private Crosssection crosssection;
    private HistogramPanel histogram;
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
    private SliceViewerSyncer viewerSyncer;
    private SurfaceViewer surfaceRender;
    private Timeseries timeseries;
    private Vector<ViewerListener> listeners;
    private Vector<WeakReference<SliceDirectionListener>> sliceDirectionListeners;
    private ViewerFrame frame;
	private Volume volume;
    private boolean clearROIAfterCopy;
    private boolean isCleared;
    private boolean isEditingDisabled;
	protected ScreenSlice lowerImageLeft;
	protected ScreenSlice lowerImageRight;
	protected ScreenSlice mainImage;

    private void clear() {
        try {
            // The inner try keeps a failure while clearing the volume, ROIs, slices or overlays
            // from skipping the syncer, listener and frame cleanup below. Exceptions are logged,
            // never rethrown.
            try {
                // This flag is set before any teardown, so it is already true even if a later step
                // throws.
                isCleared=true;
                
                if(volume!=null) {
                    volume.clear(false);
                    volume=null;
                }
                if(roiManager!=null) {
                    roiManager.clear();
                    roiManager=null;
                }
                // The slices are cleared here while the references still exist; they are nulled
                // further down together with the lower and main slots that may point at them.
                if(axialImage!=null) {
                    axialImage.clear();
                }
                if(coronalImage!=null) {
                    coronalImage.clear();
                }
                if(sagittalImage!=null) {
                    sagittalImage.clear();
                }
                
                histogram=null;
                crosssection=null;
                timeseries=null;
                roiInspector=null;
                clusterAnalysis=null;
                clusterROIAnalysis=null;
                logicalManager=null;
                
                lowerImageLeft=null;
                lowerImageRight=null;
                
                mainImage=null;
                sagittalImage=null;
                coronalImage=null;
                axialImage=null;

                if(overlayManager!=null) {
                    overlayManager.clear();
                    overlayManager=null;
                }
            } catch(Exception ex) {
                AppLogger.error(ex);
            }
            
            // The viewer is removed from the syncer before the reference is dropped, so the syncer
            // stops driving a cleared viewer.
            if(viewerSyncer!=null) {
                viewerSyncer.removeViewer(this);
                viewerSyncer=null;
            }
            
            setStartLocation(null);
            setStartSize(null);
            
            if(listeners!=null) {
                listeners.clear();
                listeners=null;
            }
            if(sliceDirectionListeners!=null) {
                sliceDirectionListeners.clear();
                sliceDirectionListeners=null;
            }
            
            surfaceRender=null;
            
            if(frame!=null) {
                frame.clear();
                frame=null;
            }
        } catch(Exception ex) {
            AppLogger.error(ex);
        }
    }

    private void clearDicomOverlay() {
        axialImage.clearDicomOverlay();
        coronalImage.clearDicomOverlay();
        sagittalImage.clearDicomOverlay();
    }

    /**
     * The LOI is looked up axial, then coronal, then sagittal, and only the first manager holding
     * it is changed. If none holds it, the view is only repainted.
     */
    private void convexHullLOI(LOIShape loi) {
        if(loiManagerAxial.containsLOI(loi)) {
            loiManagerAxial.convexHull(loi);
        } else if(loiManagerCoronal.containsLOI(loi)) {
            loiManagerCoronal.convexHull(loi);
        } else if(loiManagerSagittal.containsLOI(loi)) {
            loiManagerSagittal.convexHull(loi);
        }
        
        repaint();
    }

    private void copyLOI() {
        Mango.getClipboardLoi().copy(loiManagerAxial, loiManagerCoronal, loiManagerSagittal, isMultiSliceMode());
    }

    /**
     * The flag passed is the opposite of multi-slice mode. The main slice direction and number are
     * passed with it.
     */
    private void copyPOI() {
        Mango.getClipboardPoi().copy(poiManager, volume.getZDim(), volume.getXSize(), volume.getYSize(), volume.getZSize(), isMultiSliceMode()==false, getMainSliceDirection(), getMainSliceNumber());
    }

    /**
     * Cut on the same thread copies and then clears at once. Off-thread, only clearROIAfterCopy is
     * set before the copy starts, because clearing here could run before the background copy has
     * read the selected ROIs.
     */
    private void copyROI(boolean sameThread) {
        roiManager.copy(sameThread);
    }

    /**
     * Only nodes with header or surface info are loaded, and header info is checked first, so a
     * node with both loads as an image. Items are ordered by StringComparator, and items it
     * compares equal are kept once. An empty or null input neither raises the window nor loads
     * anything.
     */
    private void createDropSet(FileNode[] nodes) {
        TreeSet<LoadItem> loadSet=new TreeSet<>(new StringComparator());
        
        if(nodes!=null) {
            for(FileNode node : nodes) {
                if(node.getHeaderInfo()!=null) {
                    // ROI files load as ROIs; every other image loads as an overlay on this
                    // viewer.
                    boolean isROI=node.getHeaderInfo().isRoi();
                    
                    LoadItem li=new LoadItem(node.getFile());
                    li.setOverlay(isROI==false);
                    li.setRoi(isROI);
                    li.setBaseImage(this);
                    
                    loadSet.add(li);
                }
                else if(node.getSurfaceInfo()!=null) {
                    LoadItem li=new LoadItem(node.getFile());
                    li.setSurface(true);
                    li.setBaseImage(this);
                    
                    loadSet.add(li);
                }
            }
        }
        
        if(loadSet.size()>0) {
            toFront();
            mango.addToLoadSet(loadSet);
        }
    }

    /**
     * The copy comes before the clear so the clipboard holds the shapes being removed. The view
     * repaints even when nothing was selected.
     */
    private void cutLOI() {
        if(hasSelectedLOIs()) {
            copyLOI();
            doClearLOI();
        }
        
        repaint();
    }

    /**
     * Same order as cutLOI: copy first, then clear.
     */
    private void cutPOI() {
        if(hasSelectedPOIs()) {
            copyPOI();
            doClearPOI();
        }
        
        repaint();
    }

    private void cutROI(boolean sameThread) {
        if(hasSelectedROIs()) {
            if(sameThread) {
                copyROI(true);
                doClearROI(true, true);
            } else {
                clearROIAfterCopy=true;
                copyROI(false);
            }
        }
    }

    /**
     * Points can't be deleted while editing is disabled.
     */
    private void deleteLOIPoint() {
        if(!isEditingDisabled()) {
            mainImage.deleteLOIPoint();
        }
    }

    private void deselectAllLOIs() {
        loiManagerAxial.deselectAll();
        loiManagerCoronal.deselectAll();
        loiManagerSagittal.deselectAll();
        
        shapeSelectionChanged();
        repaint();
    }

    /**
     * timeseries must be set here. Its parent frame, when present, is expected to be a
     * TimeseriesTool.
     */
    private void deselectAllPOIs() {
		poiManager.deselectAll();
        
        if(timeseries.getParentFrame()!=null) {
            ((TimeseriesTool)timeseries.getParentFrame()).selectionChanged();
        }
    }

    private void deselectAllROIs() {
        roiManager.deselectAll();
		updateROISlices();
		repaint();
    }

    /**
     * size is in the volume's physical units and is turned into a voxel count per axis. With size
     * 10 and voxel sizes 2.0, 2.0 and 2.5, that gives 5, 5 and 4. A size under half a voxel rounds
     * to 0 on that axis. A size of zero or less returns before anything is recorded.
     */
    public void doActionAddShapeROI(double size, boolean isCube, boolean isSphere) {
        if(size<=0) {
            return;
        }
        
        int sizeX=(int)Math.round(size/volume.getXSize());
        int sizeY=(int)Math.round(size/volume.getYSize());
        int sizeZ=(int)Math.round(size/volume.getZSize());
        
        // Multi-slice mode adds a 3D shape. Otherwise the shape is added in the main slice's
        // direction only.
        if(isMultiSliceMode()) {
            recordAction("runAddROI", new String[]{getScriptObjectName()+".currentPosition", String.valueOf(size), ScriptUtils.convertBoolean(isSphere)}, true);
            roiManager.addShape(getCurrentIndex(), sizeX, sizeY, sizeZ, size, isCube, isSphere);
        } else {
            recordAction("runAddROISlice", new String[]{getScriptSliceDirection(getMainSliceDirection()), getScriptObjectName()+".currentPosition", String.valueOf(size), ScriptUtils.convertBoolean(isSphere)}, true);
            roiManager.addShape2D(getCurrentIndex(), mainImage.getSliceDirection(), sizeX, sizeY, sizeZ, size, isCube, isSphere);
        }
    }

    /**
     * This and the other morphology actions below act on the buffer's selected mask. The script
     * names the selected mask rather than the current one, so a replay uses whatever is selected
     * then.
     */
    private void doActionClose2D(int sliceNum, int sliceDirection, int kernel) {
        recordAction("runCloseROISlice", new String[]{getScriptSliceDirection(sliceDirection), getScriptSliceNumber(sliceNum), getScriptObjectName()+".roiData.selectedMask", String.valueOf(kernel)}, true);
        roiManager.close2D(sliceNum, sliceDirection, kernel, roiManager.getBuffer().getSelected());
    }

    private void doActionCloseSelected3D(int kernel) {
        recordAction("runCloseROI", new String[]{getScriptObjectName()+".roiData.selectedMask", String.valueOf(kernel)});
        roiManager.close3D(kernel, roiManager.getBuffer().getSelected());
    }

    private void doActionDilateSelected2D(int sliceNum, int sliceDirection, int kernel) {
        recordAction("runDilateROISlice", new String[]{getScriptSliceDirection(sliceDirection), getScriptSliceNumber(sliceNum), getScriptObjectName()+".roiData.selectedMask", String.valueOf(kernel)}, true);
        roiManager.dilate2D(sliceNum, sliceDirection, kernel, roiManager.getBuffer().getSelected());
    }

    private void doActionDilateSelected3D(int kernel) {
        recordAction("runDilateROI", new String[]{getScriptObjectName()+".roiData.selectedMask", String.valueOf(kernel)});
        roiManager.dilate3D(kernel, roiManager.getBuffer().getSelected());
    }

    private void doActionErodeSelected2D(int sliceNum, int sliceDirection, int kernel) {
        recordAction("runErodeROISlice", new String[]{getScriptSliceDirection(sliceDirection), getScriptSliceNumber(sliceNum), getScriptObjectName()+".roiData.selectedMask", String.valueOf(kernel)}, true);
        roiManager.erode2D(sliceNum, sliceDirection, kernel, roiManager.getBuffer().getSelected());
    }

    private void doActionErodeSelected3D(int kernel) {
        recordAction("runErodeROI", new String[]{getScriptObjectName()+".roiData.selectedMask", String.valueOf(kernel)});
        roiManager.erode3D(kernel, roiManager.getBuffer().getSelected());
    }

    private void doActionOpen2D(int sliceNum, int sliceDirection, int kernel) {
        recordAction("runOpenROISlice", new String[]{getScriptSliceDirection(sliceDirection), getScriptSliceNumber(sliceNum), getScriptObjectName()+".roiData.selectedMask", String.valueOf(kernel)}, true);
        roiManager.open2D(sliceNum, sliceDirection, kernel, roiManager.getBuffer().getSelected());
    }

    private void doActionOpenSelected3D(int kernel) {
        recordAction("runOpenROI", new String[]{getScriptObjectName()+".roiData.selectedMask", String.valueOf(kernel)});
        roiManager.open3D(kernel, roiManager.getBuffer().getSelected());
    }

    /**
     * The main slice direction and number are recorded with the range, and the selected mask and
     * current ROI color are applied.
     */
    private void doActionPropogateROI(int startSlice, int endSlice) {
        recordAction("runPropagateROISlice", new String[]{getScriptSliceDirection(getMainSliceDirection()), getScriptSliceNumber(getMainSliceNumber()), getScriptSliceNumber(startSlice), getScriptSliceNumber(endSlice), getScriptObjectName()+".roiData.selectedMask", getScriptObjectName()+".roiColor"}, true);
        roiManager.propagate(mainImage.getSliceDirection(), mainImage.getCurrentSlice(), startSlice, endSlice, roiManager.getSelectedMask(), roiManager.getCurrentROI());
    }

    /**
     * When isPercentMax is set, the bounds are percentages of the image maximum: with imageMax
     * 800, 10 and 50 become 80 and 400. Dynamic thresholds skip this and pass the raw values on.
     * The script records the values as entered, not the converted ones, so a replay converts them
     * again.
     */
    private void doActionRangeROI(double minResultVal, double maxResultVal, boolean isPercentMax, boolean excludeZero, boolean allSeriesPoints, boolean isDynamicThreshold) {
        double imageMax=getCurrentVolume().getImageMax();
        
        //convert to percent or not
        double minResult=minResultVal;
        double maxResult=maxResultVal;
        if(isPercentMax && !isDynamicThreshold) {
            minResult=imageMax*(minResult/100.0);
            maxResult=imageMax*(maxResult/100.0);
        }
        
        recordAction("runRangeToROI", new String[]{String.valueOf(minResultVal), String.valueOf(maxResultVal), ScriptUtils.convertBoolean(isPercentMax), ScriptUtils.convertBoolean(excludeZero), ScriptUtils.convertBoolean(allSeriesPoints), ScriptUtils.convertBoolean(isDynamicThreshold)}, true);
        roiManager.makeRangeROI(minResult, maxResult, excludeZero, allSeriesPoints, isDynamicThreshold);
    }

    /**
     * Same percent rule as doActionRangeROI, limited to one slice in the given direction.
     */
    private void doActionRangeROISlice(int sliceNum, int sliceDirection, double minResultVal, double maxResultVal, boolean isPercentMax, boolean excludeZero, boolean allSeriesPoints, boolean isDynamicThreshold) {
        double imageMax=getCurrentVolume().getImageMax();
        
        //convert to percent or not
        double minResult=minResultVal;
        double maxResult=maxResultVal;
        if(isPercentMax && !isDynamicThreshold) {
            minResult=imageMax*(minResult/100);
            maxResult=imageMax*(maxResult/100);
        }
        
        recordAction("runRangeToROISlice", new String[]{String.valueOf(minResultVal), String.valueOf(maxResultVal), getScriptSliceDirection(sliceDirection), getScriptSliceNumber(sliceNum), ScriptUtils.convertBoolean(isPercentMax), ScriptUtils.convertBoolean(excludeZero), ScriptUtils.convertBoolean(allSeriesPoints), ScriptUtils.convertBoolean(isDynamicThreshold)}, true);
        roiManager.makeRangeROI(sliceNum, sliceDirection, minResult, maxResult, excludeZero, allSeriesPoints, isDynamicThreshold);
    }

    /**
     * The clipboards are reset before anything moves. vertical reflects about the cursor's X,
     * otherwise about its Y. POIs, LOIs and ROIs are each reflected only when some are selected,
     * and the ROI step runs after the repaint.
     */
    private void doActionReflection(boolean vertical) {
        //reset all clipboards before reflecting
        resetAllClipboardsContents();
        
        int sliceDirection=mainImage.getSliceDirection();
        int axis=vertical ? mainImage.getCurrentX() : mainImage.getCurrentY();
        int currentColor=roiManager.getCurrentROI();
        
        recordAction("runReflectROI", new String[]{getScriptSliceDirection(sliceDirection), String.valueOf(axis), ScriptUtils.convertBoolean(vertical), "True", "True", "True"}, true);
        
        if(hasSelectedPOIs()) {
            poiManager.reflectPOIs(sliceDirection, vertical, axis, currentColor, true);
        }
        if(hasSelectedLOIs()) {
            getLOIManagerMain().reflect(axis, vertical, currentColor, true);
        }
		repaint();
        if(hasSelectedROIs()) {
            roiManager.reflect(sliceDirection, axis, vertical);
        }
    }

    /**
     * Like doActionReflection, but only the main view's current slice is reflected.
     */
    private void doActionReflectionSlice(boolean vertical) {
        //reset all clipboards before reflecting
        resetAllClipboardsContents();
        
        int sliceDirection=mainImage.getSliceDirection();
        int sliceNumber=mainImage.getCurrentSlice();
        int axis=vertical ? mainImage.getCurrentX() : mainImage.getCurrentY();
        int currentColor=roiManager.getCurrentROI();
        
        recordAction("runReflectROISlice", new String[]{getScriptSliceDirection(sliceDirection), getScriptSliceNumber(sliceNumber), String.valueOf(axis), ScriptUtils.convertBoolean(vertical), "True", "True", "True"}, true);
        
        if(hasSelectedPOIs()) {
            poiManager.reflectSlicePOIs(sliceDirection, sliceNumber, vertical, axis, currentColor, true);
        }
        if(hasSelectedLOIs()) {
            getLOIManagerMain().reflectSlice(axis, vertical, sliceNumber, currentColor, true);
        }
        repaint();
        if(hasSelectedROIs()) {
            roiManager.runReflectSlice(sliceNumber, sliceDirection, axis, vertical);
        }
    }

    /**
     * Percent bounds are converted as in doActionRangeROI. within picks which script call is
     * recorded; both paths then shrink-wrap the current main slice.
     */
    private void doActionShrinkWrap2D(int sliceDirection, double minResultVal, double maxResultVal, boolean within, boolean isPercentMax, boolean excludeZero, boolean isSeries, boolean isDynamicThreshold) {
        double imageMax=getCurrentVolume().getImageMax();
        
        //convert to percent or not
        double minResult=minResultVal;
        double maxResult=maxResultVal;
        if(isPercentMax && !isDynamicThreshold) {
            minResult=imageMax*(minResult/100);
            maxResult=imageMax*(maxResult/100);
        }

        if(within) {
            recordAction("runShrinkWrapROISlice", new String[]{String.valueOf(minResultVal), getScriptSliceDirection(sliceDirection), getScriptSliceNumber(getMainSliceNumber()), getScriptObjectName()+".roiData.selectedMask", getScriptObjectName()+".roiColor", ScriptUtils.convertBoolean(isPercentMax), ScriptUtils.convertBoolean(isDynamicThreshold)}, true);
        } else {
            recordAction("runThresholdToShrinkWrapROISlice", new String[]{String.valueOf(minResultVal), getScriptSliceDirection(sliceDirection), getScriptSliceNumber(getMainSliceNumber()), ScriptUtils.convertBoolean(isPercentMax), ScriptUtils.convertBoolean(excludeZero), ScriptUtils.convertBoolean(isSeries), ScriptUtils.convertBoolean(isDynamicThreshold)}, true);
        }
        
        roiManager.shrinkWrap2D(mainImage.getCurrentSlice(), sliceDirection, minResult, maxResult, within, roiManager.getBuffer().getSelected(), roiManager.getCurrentROI(), excludeZero, isSeries, isDynamicThreshold, false);
    }

    /**
     * Same as doActionShrinkWrap2D, but -1 is passed in place of a slice number.
     */
    private void doActionShrinkWrap2DAllSlices(int sliceDirection, double minResultVal, double maxResultVal, boolean within, boolean isPercentMax, boolean excludeZero, boolean isSeries, boolean isDynamicThreshold) {
        double imageMax=getCurrentVolume().getImageMax();
        
        //convert to percent or not
        double minResult=minResultVal;
        double maxResult=maxResultVal;
        if(isPercentMax && !isDynamicThreshold) {
            minResult=imageMax*(minResult/100);
            maxResult=imageMax*(maxResult/100);
        }
        
        if(within) {
            //WITHIN
            recordAction("runShrinkWrapROIAllSlices", new String[]{String.valueOf(minResultVal), getScriptSliceDirection(sliceDirection), getScriptObjectName()+".roiData.selectedMask", getScriptObjectName()+".roiColor", ScriptUtils.convertBoolean(isPercentMax), ScriptUtils.convertBoolean(isDynamicThreshold)}, true);
        } else {
            //OUTSIDE/THRESHOLD
            recordAction("runThresholdToShrinkWrapROIAllSlices", new String[]{String.valueOf(minResultVal), getScriptSliceDirection(sliceDirection), ScriptUtils.convertBoolean(isPercentMax), ScriptUtils.convertBoolean(excludeZero), ScriptUtils.convertBoolean(isSeries), ScriptUtils.convertBoolean(isDynamicThreshold)}, true);
        }
        
        roiManager.shrinkWrap2D(-1, sliceDirection, minResult, maxResult, within, roiManager.getBuffer().getSelected(), roiManager.getCurrentROI(), excludeZero, isSeries, isDynamicThreshold, false);
    }
}
