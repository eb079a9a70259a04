package edu.garsalio.ric.mango.viewerslice;
import edu.garsalio.ric.mango.Mango;
import edu.garsalio.ric.mango.ViewerController;
import edu.garsalio.ric.mango.core.Capturable;
import edu.garsalio.ric.mango.dialogs.modal.file.SaveFileDialog;
import edu.garsalio.ric.mango.dialogs.script.Recordable;
import edu.garsalio.ric.mango.dialogs.script.ScriptUtils;
import edu.garsalio.ric.mango.viewerslice.components.labeleditor.SeriesLabelEditorUser;
import edu.garsalio.ric.mango.viewerslice.dialogs.logical.operations.LogicalOpListener;
import edu.garsalio.ric.mango.viewerslice.dialogs.modal.SaveROIPanel;
import edu.garsalio.ric.mango.viewerslice.screen.OverlayManager;
import edu.garsalio.ric.mango.viewerslice.screen.ScreenVolume;
import edu.garsalio.ric.mango.viewersurface.operations.io.SurfaceIOListener;
import edu.garsalio.ric.mango.window.Toolbox;
import edu.garsalio.ric.roi.MetadataUser;
import edu.garsalio.ric.roi.ROI;
import edu.garsalio.ric.roi.ROILabelUser;
import edu.garsalio.ric.roi.lines.LineListener;
import edu.garsalio.ric.roi.lines.LineUser;
import edu.garsalio.ric.roi.lines.display.LOIShape;
import edu.garsalio.ric.roi.lines.manager.LOIManager;
import edu.garsalio.ric.roi.mask.Mask;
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
import edu.garsalio.ric.volume.Header;
import edu.garsalio.ric.volume.Image;
import edu.garsalio.ric.volume.ImageBounds;
import edu.garsalio.ric.volume.InvalidHeaderException;
import edu.garsalio.ric.volume.LabelListener;
import edu.garsalio.ric.volume.Volume;
import edu.garsalio.ric.volume.VolumeIOException;
import edu.garsalio.ric.volume.VolumeListener;
import edu.garsalio.ric.volume.VolumeUser;
import edu.garsalio.ric.volume.formats.dicom.DICOM;
import edu.garsalio.ric.volume.operations.OperationBuilder;
import edu.garsalio.ric.volume.operations.OperationListener;
import edu.garsalio.ric.volume.operations.calculation.ImageCalcExpression;
import edu.garsalio.ric.volume.operations.filter.AbstractFilter;
import edu.garsalio.ric.volume.operations.filter.FilterBuffer;
import edu.garsalio.ric.volume.operations.filter.FilterOp;
import edu.garsalio.ric.volume.operations.range.Range;
import edu.garsalio.ric.volume.operations.range.VolumeRangeOp;
import java.awt.EventQueue;
import java.awt.Point;
import java.awt.dnd.DropTargetListener;
import java.awt.event.KeyListener;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.nio.ByteBuffer;
import javax.swing.JPanel;

/**
 * Slice-view panel for one loaded volume. It records each user action as a script call and passes
 * ROI, LOI and POI work to its managers.
 */
public class SliceViewer extends JPanel implements Capturable, DropTargetListener, KeyListener, LabelListener, LineListener, LineUser,
        MetadataUser, OperationListener, PointListener, PointUser, ROIClipboardUser, ROILabelUser, ROIListener, ROIUser, Recordable,
        SeriesLabelEditorUser, LogicalOpListener, SurfaceIOListener, ViewerController, VolumeListener,
        VolumeManager, VolumeUser
{
    private Mango mango;
    private Volume volume;
    private ScreenVolume baseScreenVolume;
    private OverlayManager overlayManager;

    private FilterBuffer filterBuffer;

    private ROIManager roiManager;
    private LOIManager loiManagerAxial;
    private LOIManager loiManagerCoronal;
    private LOIManager loiManagerSagittal;
    private POIManager poiManager;
    private ImageCalcExpression startOperation;
    private boolean isTempImage;

    private Toolbox toolBox;

    // <editor-fold defaultstate="collapsed" desc="Convex hull">
    public void doConvexHull(double minResultInput, double maxResultInput, boolean isPercentMax, boolean excludeZero, boolean within, long withinMask, boolean doRange, boolean isSeriesInput, boolean isDynamicThreshold)
    {
        // Kept in a local copy because a loaded 4D ROI forces series processing below.
        boolean isSeries = isSeriesInput;
        
        final boolean isVOIMode = toolBox.isVOIMode();

        final double imageMax = getCurrentVolume().getImageMax();
        double minResult = minResultInput;
        double maxResult = maxResultInput;
        
        if(isPercentMax && !isDynamicThreshold)
        {
            // Percent-of-max thresholds become absolute values here. With imageMax 2000 and
            // minResultInput 25, minResult becomes 500. Dynamic thresholds skip this and reach the
            // manager unconverted.
            minResult = imageMax*(minResult/100d);
            maxResult = imageMax*(maxResult/100d);
        }
        
        //If a 4D ROI is loaded, then it makes no sense to process just the slice
        isSeries |= roiManager.isUsing4dROI();
        
        if(isVOIMode)
        {
            if(within)
            {
                recordAction("runConvexHullROI", new String[]{getScriptObjectName() + ".roiData.selectedMask", getScriptObjectName() + ".roiColor"}, true);
            }
            else
            {
                // The script records minResultInput before any percent conversion, together with
                // the percent flag, so a replay converts it again. maxResult is not recorded.
                recordAction("runThresholdToConvexHullROI", new String[]{String.valueOf(minResultInput), ScriptUtils.convertBoolean(
                        isPercentMax), ScriptUtils.convertBoolean(excludeZero), ScriptUtils.convertBoolean(isSeries), ScriptUtils.convertBoolean(
                        isDynamicThreshold)}, true);
            }
            
            // VOI mode works on the whole volume; the other branch works on the main slice only.
            roiManager.makeConvexHullROI(minResult, maxResult, excludeZero, within, withinMask, roiManager.getCurrentROI(), doRange, isSeries, isDynamicThreshold);
        }
        else
        {
            if(within)
            {
                // Slice variants also record the slice direction and number, so a replay targets
                // the same slice.
                recordAction("runConvexHullROISlice", new String[]{getScriptSliceDirection(getMainSliceDirection()), getScriptSliceNumber(getMainSliceNumber()), getScriptObjectName() + ".roiData.selectedMask", getScriptObjectName() + ".roiColor"}, true);
            }
            else
            {
                recordAction("runThresholdToConvexHullROISlice", new String[]{String.valueOf(minResultInput), getScriptSliceDirection(getMainSliceDirection()), getScriptSliceNumber(getMainSliceNumber()), ScriptUtils.convertBoolean(
                        isPercentMax), ScriptUtils.convertBoolean(excludeZero), ScriptUtils.convertBoolean(isSeries), ScriptUtils.convertBoolean(
                        isDynamicThreshold)}, true);
            }
            
            roiManager.runConvexHullROI(getMainSliceNumber(), getMainSliceDirection(), minResult,
                maxResult, excludeZero, within, withinMask, roiManager.getCurrentROI(), doRange, isSeries, isDynamicThreshold);
        }
    }

    public void doConvexHull(ROI roi, boolean sameThread)
    {
        // Undo history is dropped first, because the hull changes ROI data outside the clipboard
        // undo path.
        resetAllClipboardsUndo();
        recordAction("runConvexHull", new String[]{getScriptObjectName() + ".roiData.allROIs"}, true);

        if(roi instanceof Mask)
        {
            // A Mask is addressed by a single color bit. Color 3 gives the mask 1l << 3 = 8. Other
            // ROI types are only recorded and redrawn.
            doConvexHull(1l << roi.getColor(), roi.getColor(), false, sameThread);
        }
        else if(roi instanceof LOIShape)
        {
            convexHullLOI((LOIShape) roi);
        }

        updateViewer();
    }
    // </editor-fold>
    
    // <editor-fold defaultstate="collapsed" desc="Cut, Copy, Paste and Delete">
    public void doPaste(boolean sameThread)
    {
        recordAction("selectMenuOption", new String[]{ScriptUtils.convertString("Paste")});

        //Determine if POIs, LOIs and/or ROIs can be pasted
        boolean canPastePOI = Mango.getClipboardPoi().canPaste();
        boolean canPasteLOI = Mango.getClipboardLoi().canPaste();
        boolean canPasteROI = Mango.getClipboardRoi().canPaste();

        //Determine which color/colors are copied and pasted for ROI.
        long copyMask = 0l;

        // copyMask starts at 0, so plain assignment here equals an OR. The three clipboards' masks
        // are then combined.
        if(Mango.getClipboardPoi().hasContents() && canPastePOI)
        {
            copyMask = Mango.getClipboardPoi().getCopyMask();
        }

        if(Mango.getClipboardLoi().hasContents() && canPasteLOI)
        {
            copyMask |= Mango.getClipboardLoi().getCopyMask();
        }

        if(Mango.getClipboardRoi().hasContents() && canPasteROI)
        {
            copyMask |= Mango.getClipboardRoi().getCopyMask();
        }

        //Determine how many ROI colors are actually being pasted; if more
        //than one, then the colors will not be changed, otherwise the
        //paste color must be set.
        int colorsUsed = 0;
        
        // Counts set bits only below getMaximumColors; higher bits are ignored. copyMask 0b101
        // counts as 2 colors.
        for(int ctr = 0; ctr < roiManager.getBuffer().getMaximumColors(); ctr++)
        {
            if(((copyMask >>> ctr) & 1l) == 1l)
            {
                colorsUsed++;
            }
        }
        
        int pasteColor = roiManager.getCurrentROI();

        // Several colors keep their original colors on paste. One color, or none, is pasted into
        // the current ROI color. Only the POI and LOI clipboards get a paste color here.
        if(colorsUsed > 1)
        {
            if(Mango.getClipboardPoi().hasContents() && canPastePOI)
            {
                Mango.getClipboardPoi().setPasteColorAsCopyColor();
            }

            if(Mango.getClipboardLoi().hasContents() && canPasteLOI)
            {
                Mango.getClipboardLoi().setPasteColorAsCopyColor();
            }
        }
        else
        {
            if(Mango.getClipboardPoi().hasContents() && canPastePOI)
            {
                Mango.getClipboardPoi().setPasteColor(pasteColor);
            }

            if(Mango.getClipboardLoi().hasContents() && canPasteLOI)
            {
                Mango.getClipboardLoi().setPasteColor(pasteColor);
            }
        }

        // Pasting runs only after the paste colors above are set, because the paste uses them.
        if(Mango.getClipboardPoi().hasContents() && canPastePOI)
        {
            pastePOI();
        }

        if(Mango.getClipboardLoi().hasContents() && canPasteLOI)
        {
            pasteLOI();
        }

        if(Mango.getClipboardRoi().hasContents() && canPasteROI)
        {
            pasteROI(sameThread);
        }

        mango.updateMenus();
        repaint();
    }

    public void doCopy(boolean sameThread)
    {
        recordAction("selectMenuOption", new String[]{ScriptUtils.convertString("Copy")});

        // Clearing every clipboard first means a type with no selection ends up empty, not left
        // over from an earlier copy.
        resetAllClipboardsContents();

        if(hasSelectedPOIs())
        {
            copyPOI();
        }

        if(hasSelectedLOIs())
        {
            copyLOI();
        }

        if(hasSelectedROIs())
        {
            copyROI(sameThread);
        }

        mango.updateMenus();
        repaint();
    }

    public void doCut(boolean sameThread)
    {
        recordAction("selectMenuOption", new String[]{ScriptUtils.convertString("Cut")});

        // Same reset as copy, so the clipboards hold only what this cut removes.
        resetAllClipboardsContents();

        if(hasSelectedPOIs())
        {
            cutPOI();
        }

        if(hasSelectedLOIs())
        {
            cutLOI();
        }

        if(hasSelectedROIs())
        {
            cutROI(sameThread);
        }

        mango.updateMenus();
        repaint();
    }

    public void doDeleteROI(ROI roi, boolean sameThread)
    {
        recordAction("deleteROI", new String[]{getScriptObjectName() + ".roiData.allROIs"}, true);
        resetAllClipboardsUndo();

        if(roi instanceof Mask)
        {
            if(isMultiSliceMode())
            {
                // In multi-slice mode the color bit is cleared across the whole volume.
                roiManager.clear(1l << roi.getColor(), true, sameThread);
            }
            else
            {
                //Clear just the current slice
                final int sliceDirection = getMainSliceDirection();
                final Volume volume = getVolume();
                int xMin = 0, yMin = 0, zMin = 0, xMax = volume.getXDim(),
                    yMax = volume.getYDim(), zMax = volume.getZDim();

                // Only the sliced axis is narrowed, with min equal to max at the selected slice.
                // Direction 0 narrows z, 1 narrows y and 2 narrows x. Any other value passes the
                // full volume extents.
                if(sliceDirection == 0)
                {
                    zMin = zMax = roiManager.getSelectedSlice(sliceDirection);
                }
                else if(sliceDirection == 1)
                {
                    yMin = yMax = roiManager.getSelectedSlice(sliceDirection);
                }
                else if(sliceDirection == 2)
                {
                    xMin = xMax = roiManager.getSelectedSlice(sliceDirection);
                }

                roiManager.clear(xMin, xMax, yMin, yMax, zMin, zMax, 1l << roi.getColor(), true, sameThread);
            }
        }
        else if(roi instanceof LOIShape)
        {
            // An LOI is removed only from the first manager that contains it, checked in axial,
            // coronal, sagittal order.
            if(loiManagerAxial.containsLOI((LOIShape) roi))
            {
                loiManagerAxial.removeLOI((LOIShape) roi, true);
            }
            else if(loiManagerCoronal.containsLOI((LOIShape) roi))
            {
                loiManagerCoronal.removeLOI((LOIShape) roi, true);
            }
            else if(loiManagerSagittal.containsLOI((LOIShape) roi))
            {
                loiManagerSagittal.removeLOI((LOIShape) roi, true);
            }
        }
        else if(roi instanceof POI)
        {
            poiManager.removePOI((POI) roi, true, true);
        }

        updateViewer();
    }
    // </editor-fold>
    
    // <editor-fold defaultstate="collapsed" desc="Dilate">
    public void doDilate2D(int sliceNum, int sliceDirection, int kernel, long mask)
    {
        // The script arguments give the mask before the kernel, the reverse of the method's
        // parameter order.
        recordAction("runDilateROISlice", new String[]{getScriptSliceDirection(sliceDirection), getScriptSliceNumber(sliceNum), String.valueOf(mask), String.valueOf(kernel)}, true);
        roiManager.runDilate2D(sliceNum, sliceDirection, kernel, mask);
    }

    public void doDilate3D(int kernel, long mask)
    {
        recordAction("runDilateROI", new String[]{String.valueOf(mask), String.valueOf(kernel)}, true);
        roiManager.runDilate3D(kernel, mask);
    }
    // </editor-fold>
    
    // <editor-fold defaultstate="collapsed" desc="Erode">
    public void doErode2D(int sliceNum, int sliceDirection, int kernel, long mask)
    {
        recordAction("runErodeROISlice", new String[]{getScriptSliceDirection(sliceDirection), getScriptSliceNumber(sliceNum), String.valueOf(mask), String.valueOf(kernel)}, true);
        roiManager.runErode2D(sliceNum, sliceDirection, kernel, mask);
    }

    public void doErode3D(int kernel, long mask)
    {
        recordAction("runErodeROI", new String[]{String.valueOf(mask), String.valueOf(kernel)}, true);
        roiManager.runErode3D(kernel, mask);
    }
    // </editor-fold>
    
    // <editor-fold defaultstate="collapsed" desc="Load">
    public void doLoadImage(URI uri, Header header, DICOM[] dicoms, URI[] dicomFiles, ByteBuffer[] buffersInput, ImageCalcExpression op, Volume copyVol, ImageBounds copyBounds, boolean sameThread)
    {
        ByteBuffer[] buffers = buffersInput;
        
        try
        {
            // Each failure path below reports volumeLoaded(false), and finally always ends this
            // progress bar.
            startIndeterminateProgressBar();

            //Determine whether this is a local file
            final boolean isLocalFile = FileUtilities.uriIsFile(uri);
            setLoadedURI(uri);

            //prior to loading, initialize the ROI file
            makeROIGZIPFile();

            volume = new Volume();
            // This viewer is registered as user and listener before any read starts, so callbacks
            // during reading reach it.
            volume.setUser(this);
            volume.addListener(this);
            volume.setLabelListener(this);

            if(isLocalFile)
            {
                final File localFile = new File(uri);
                
                if(header != null)
                {
                    //Set the header from the Metadata dialog or set the 4D image buffer
                    if(buffers != null)
                    {
                        isTempImage = true;
                        volume.setHeader(header, false, buffers);
                    }
                    //Perform an operation on the current inputURI using another loaded volume
                    else if(op != null)
                    {
                        startOperation = op;

                        // The new viewer takes the originating viewer's ROI manager, so both share
                        // ROI data. The cast requires the originating manager to be a SliceViewer.
                        // Otherwise the error lands in the generic catch below.
                        roiManager = ((SliceViewer) op.getOriginatingManager()).getROIManager();

                        //Create one buffer per timepoint (4 bytes per voxel) as an empty image template for the function
                        buffers = Image.makeBuffers(header.getImageDimensions().getNumVoxelsVolume()*4, header.getImageDimensions().getTimepoints());
                        isTempImage = true;
                        volume.setHeader(header, false, buffers);
                    }
                    //Copy image data from another volume to this one
                    else if(copyVol != null && copyBounds != null)
                    {
                        buffers = null;
                        // If copyImage returns null, buffers stays null and setHeader gets no
                        // data.
                        final ByteBuffer byteBuffer = copyVol.copyImage(localFile, copyBounds);
                        
                        if(byteBuffer != null)
                        {
                            buffers = new ByteBuffer[]{byteBuffer};
                        }
                        
                        isTempImage = true;
                        volume.setHeader(header, false, buffers);
                    }
                    //Temporary header
                    else
                    {
                        isTempImage = true;
                        volume.setHeader(header, false, null);
                        volume.doReadFiles();
                    }
                }
                //Load DICOM images into the default perspective
                else if(dicoms != null)
                {
                    isTempImage = true;
                    volume.readDICOM(dicoms);
                }
                //Load multiple local files into the default perspective
                else if(dicomFiles != null)
                {
                    volume.readDICOMFiles(dicomFiles);
                }
                //Load a file from the disk
                else
                {
                    // readHeader may return a different URI from the one given, so the loaded URI
                    // is updated to match.
                    uri = volume.readHeader(getLoadedURI());
                    setLoadedURI(uri);

                    final int numTimepoints = volume.getNumTimepoints();

                    //If there is a set of timeseries images, then ask the user how they would like to load the images
                    if(!sameThread && numTimepoints > 1 && volume.supportsTimeseriesSelection())
                    {
                        showTimeseriesSelectionDialog(volume, numTimepoints);
                    }

                    //Load the image in the same thread that reads the header
                    if(sameThread)
                    {
                        // Forces the data read into the thread that read the header, so the load
                        // completes before this method goes on.
                        volume.setForceLoadInThead(true);
                    }

                    volume.doReadFiles();
                }
            }
            else
            {
                //Load multiple remote files into the default perspective
                if(dicomFiles != null)
                {
                    volume.readDICOMFiles(dicomFiles);
                }
                else
                {
                    volume.readFiles(uri);
                }
            }

            volume.readLabelData();
            // Set again because the local-file branch may have replaced uri.
            setLoadedURI(uri);

            volume.setProgressBarListener(toolBox);
            setOrientationCertainty(volume.getOrientationCertainty());
            setLongestDim();

            baseScreenVolume = new ScreenVolume(volume, getLoadedURI(), "Grayscale", true);
            applyImageOptions(FileUtilities.getName(getLoadedURI()), baseScreenVolume);

            final boolean isEDT = EventQueue.isDispatchThread();
            final VolumeRangeOp rangeOp = new VolumeRangeOp(this, volume);
            final OperationBuilder<Range> builder = new OperationBuilder<>(this, rangeOp);
            // The range is computed synchronously, because updateMaxMin must see it before
            // initializeViewer runs.
            final Range range = builder.runSynchronously();

            //Set the image range before initializeViewer is called
            volume.updateMaxMin(range.getMax(), range.getMin());
            
            // Passes true when already on the event thread or when the caller asked for a
            // same-thread load.
            initializeViewer((isEDT || sameThread));
        }
        catch(InvalidHeaderException ex)
        {
            AppLogger.info(ex);
            mango.showErrorDialog("Problem loading image file!\n\n" + ex.getMessage(), "Image Load Failed");
            volumeLoaded(false);
        }
        catch(VolumeIOException ex)
        {
            AppLogger.error(ex);
            mango.showErrorDialog("Problem loading image file!\nCheck permissions!", "Image Load Failed");
            volumeLoaded(false);
        }
        catch(IndexOutOfBoundsException ex)
        {
            AppLogger.error(ex);
            mango.showErrorDialog("Problem loading image file!\n\n", "Image Load Failed");
            volumeLoaded(false);
        }
        catch(OutOfMemoryError err)
        {
            AppLogger.error(err);
            mango.showOutOfMemoryMessage();
            volumeLoaded(false);
        }
        catch(UnsupportedEncodingException ex)
        {
            AppLogger.info(ex);
            mango.showErrorDialog("Problem loading image file!\n\n" + ex.getMessage(), "Image Load Failed");
            volumeLoaded(false);
        }
        catch(Exception ex)
        {
            AppLogger.info(ex);
            mango.showErrorDialog("Problem loading image file!\n\n" + ex.getMessage(), "Image Load Failed");
            volumeLoaded(false);
        }
        finally
        {
            endIndeterminateProgressBar();
        }
    }
    // </editor-fold>
    
    // <editor-fold defaultstate="collapsed" desc="Magic wand">
    public void doMagicWandPreserve(Point aPoint)
    {
        // Does nothing when there is no ROI manager or the current ROI color holds no data. The
        // Remove variant differs only in passing true.
        if(roiManager != null && roiManager.hasROI(roiManager.getCurrentROI()))
        {
            doSelectedComponentRemove2D(aPoint, false);
        }
    }

    public void doMagicWandRemove(Point aPoint)
    {
        if(roiManager != null && roiManager.hasROI(roiManager.getCurrentROI()))
        {
            doSelectedComponentRemove2D(aPoint, true);
        }
    }
    // </editor-fold>
    
    // <editor-fold defaultstate="collapsed" desc="Filter, Redo and Overlays">
    public void doOperationFilterImage(AbstractFilter filter)
    {
        // A filter request made while another volume operation is running is dropped without being
        // recorded.
        if(volume.isOperationInProgress())
        {
            return;
        }

        prepareFilter();

        recordAction("runFilter", new String[]{ScriptUtils.convertString(filter.getName())});

        final FilterOp filterOp = new FilterOp(this, this);
        filterOp.processFilter(filter, filterBuffer);
    }

    public void doRedo(boolean sameThread)
    {
        // Each kind of object redoes on its own manager. Objects without redo history are skipped.
        recordAction("selectMenuOption", new String[]{ScriptUtils.convertString("Redo")});

        if(hasRedoPOI())
        {
            poiManager.redo();
        }

        if(hasRedoLOI())
        {
            if(loiManagerAxial.hasRedo())
            {
                loiManagerAxial.redoLOI();
            }

            if(loiManagerCoronal.hasRedo())
            {
                loiManagerCoronal.redoLOI();
            }

            if(loiManagerSagittal.hasRedo())
            {
                loiManagerSagittal.redoLOI();
            }
        }

        if(roiManager.hasRedo())
        {
            doUndoROI(sameThread);
        }

        // Selections are cleared after the redo and before repainting.
        deselectAll();
        repaint();
    }

    public void doRemoveAllOverlays()
    {
        recordAction("removeAllOverlays");

        final ScreenVolume[] allScreenVolumes = overlayManager.getAllOverlays();

        // Walks from the last overlay down, skipping null slots. Each overlay's listener is
        // detached before removal, so a removed overlay sends no more events to this viewer.
        for(int ctr = allScreenVolumes.length - 1; ctr >= 0; ctr--)
        {
            if(allScreenVolumes[ctr] != null)
            {
                allScreenVolumes[ctr].getVolume().removeListener(this);
                overlayManager.removeOverlay(allScreenVolumes[ctr]);
            }
        }

        updateOverlays();
        // With no overlays left, the current overlay resets to index 0 before the toolbox controls
        // are refreshed.
        setCurrentOverlay(0);
        toolBox.updateOverlayButton();
        toolBox.updateOverlayPopupMenu();
        toolBox.updateSlider();
        clearOverlayData();
        updateScreenSlices();
        updateSurface();
    }
    // </editor-fold>
    
    // <editor-fold defaultstate="collapsed" desc="Save overlays">
    public void doSaveOverlays(boolean sameThread)
    {
        recordAction("saveOverlays");

        saveOverlays(sameThread);
    }
    // </editor-fold>
    
    // <editor-fold defaultstate="collapsed" desc="Save ROI">
    public void showSaveROIDialog()
    {
        //Create a new fileName that is the old fileName with "_roi" appended to it
        final File oldFile = getLoadedFile();
        final String fileName = oldFile.getName();
        File newFile = null;

        if(fileName.indexOf('.') != -1)
        {
            // The default name is cut at the first dot, so "brain.nii.gz" becomes "brain_roi". A
            // name without a dot gets "_roi" appended, so "scan" becomes "scan_roi".
            newFile = new File(oldFile.getParent(), fileName.substring(0, fileName.indexOf('.')) + "_roi");
        }
        else
        {
            newFile = new File(oldFile.getParent(), fileName + "_roi");
        }

        final SaveROIPanel saveROIPanel = new SaveROIPanel(this);
        final File selectedFile = SaveFileDialog.showSaveFileChooserWithAccessory(getFrame(), getSaveDirectory(), newFile.getName(), saveROIPanel);

        // A cancelled dialog returns null, and then nothing is saved and the last directory is
        // kept.
        if(selectedFile != null)
        {
            doSaveROI(selectedFile, saveROIPanel.getColor(), false);
            mango.setLastAccessedDirectory(selectedFile.getParent());
        }
    }

    public void doSaveROI(File selectedFileInput, int selectedSaveIndex, boolean sameThread)
    {
        // An index of -1 saves every ROI; any other value saves that single color. The script
        // records a generated ".nii.gz" name, not the chosen file path.
        if(selectedSaveIndex != -1)
        {
            recordAction("saveSingleROI", new String[]{getScriptObjectName() + ".makeFilename(\"." + "nii" + ".gz" + "\")", String.valueOf(selectedSaveIndex)}, true);
        }
        else
        {
            recordAction("saveROI", new String[]{getScriptObjectName() + ".makeFilename(\"." + "nii" + ".gz" + "\")"}, true);
        }

        saveROI(selectedFileInput, selectedSaveIndex, sameThread);
    }

    // </editor-fold>
    
    public void doSelectAll()
    {
        recordAction("selectAll");

        // POIs, LOIs and ROIs are all selected before the menus refresh, so enabled items match
        // the new selection.
        selectAllPOIs();
        selectAllLOIs();
        selectAllROIs();

        mango.updateMenus();
        repaint();
    }
}
