package edu.garsalio.ric.mango;

import edu.garsalio.ric.roi.LOIShapeUser;
import edu.garsalio.ric.roi.POIUser;
import edu.garsalio.ric.roi.ROIClipboardUser;
import edu.garsalio.ric.utilities.ProgressBar;
import edu.garsalio.ric.visualization.surface.MangoSurfaceViewer;
import edu.garsalio.ric.visualization.surface.SurfaceRenderer;
import edu.garsalio.ric.visualization.surface.io.SurfaceIOListener;
import edu.garsalio.ric.volume.ImageBounds;
import edu.garsalio.ric.volume.ImageStatsUser;
import edu.garsalio.ric.volume.ImageType;
import edu.garsalio.ric.volume.Volume;
import edu.garsalio.ric.volume.VolumeListener;
import edu.garsalio.ric.volume.VolumeUser;
import java.awt.event.KeyListener;
import java.io.File;
import java.io.FileNotFoundException;
import javax.swing.SwingUtilities;

/**
 * Viewer showing axial, coronal and sagittal views of one volume. Callbacks from loading, saving
 * and clipboard work are routed here and mostly deferred to the Swing event thread.
 */
@SuppressWarnings("serial")
public class OrthogonalViewer extends BasicViewer implements ImageStatsUser, KeyListener, VolumeUser, VolumeListener, ROIClipboardUser, ViewerController, LOIShapeUser, POIUser, Capturable, MangoSurfaceViewer, SurfaceIOListener {

    //The container that all viewer related windows are inside of
    private ViewerFrame frame;
    //The primary class used for loading images
    private Mango mango;
    //The box that holds the tools in the viewing window
    private ToolBox toolBox;
    //The primary class for viewing 3D rendering
    private SurfaceRenderer surfaceRender;
    /**
     * Operation to run once the image finishes loading, or null for none.
     */
    private Operation startOperation;

    // save options to apply once the volume's range has been updated
    private FileSaveAsChooser saveAsAfterRangeUpdate;

    // boolean used to signal viewer should add itself to the ViewerFrame
    private final boolean addToFrame;
    private boolean imageSaved;
    /**
     * When set, the viewer closes after a successful save unless an ROI write is pending or the
     * save was a copy.
     */
    private boolean closeOnSave;
    // used to indicate that ROI needs to clear data after copy to clipboard
    private boolean clearROIAfterCopy;
    // used to indicate that volume or ROI is going to be saved
    private boolean volumeWillBeSaved;
    /**
     * Set by saveImageAs when the ROI should be written after the image save.
     */
    private boolean roiManagerWillBeSaved;
    // used to determine if image exists in temporary file
    private boolean isTempImage;

    // used when reloading an image after a save
    protected boolean volumeWillBeReloaded;

    /**
     * Indicate Volume has been saved. Reload if requested.
     * @param success true if saved correctly
     * @param doReload true to reload image
     * @param pb ProgressBar for save
     * @param overlayToClear being fitted to another image or null if none
     * @param isCopy Image was copied and not loaded
     */
    public void volumeSaved(final boolean success, final boolean doReload, final ProgressBar pb, final Volume overlayToClear, final boolean isCopy) {
        // All state and UI updates run later on the Swing event thread, so this may be called from
        // any thread.
        Runnable runner = new Runnable() {

            public void run() {
                if (isCopy && pb != null) {
                    pb.setIndeterminateMode(false);
                    pb.setValue(pb.getMax());
                }
                // A copy is never reloaded, whatever the caller asked.
                boolean reload = doReload;
                if (isCopy) {
                    reload = false;
                }
                volumeWillBeSaved = false;
                volumeWillBeReloaded = reload;
                // After a save, the current transform and overlay selections return to index 0.
                setCurrentTransform(0);
                setCurrentOverlay(0);

                if (success) {
                    updateWindowTitle();
                    isTempImage = false;

                    // Closing waits on any pending ROI write and never happens for a copy.
                    // volumeWillBeSaved was cleared above, so only the ROI flag can hold the
                    // viewer open here. cleanUp() is followed by a return, which skips the menu
                    // update and the re-enabling of navigation.
                    if (closeOnSave && !volumeWillBeSaved && !roiManagerWillBeSaved && !isCopy) {
                        if (pb != null) {
                            pb.setIndeterminateMode(false);
                            pb.setValue(pb.getMax());
                        }

                        cleanUp();
                        return;
                    } 
                    else {
                        if (frame != null) {
                            frame.updateMenu();
                        }

                        if (reload) {
                            // Only files with a loadable header type go into the recent files
                            // list.
                            if (volume.hasLoadableHeaderType()) {
                                mango.addToRecentFilesList(getLoadedFile().toURI());
                            }

                            // An overlay the image was fitted to is removed before the reload.
                            if (overlayToClear != null) {
                                removeOverlay(overlayManager.getOverlay(overlayToClear));
                            }

                            reloadImage(getLoadedURI(), pb);
                        } 
                        else {
                            if (pb != null) {
                                pb.setIndeterminateMode(false);
                                pb.setValue(pb.getMax());
                            }

                            Mango.updateImageBrowser(getLoadedFile());
                        }

                        // The ROI is written after the image, only when saveImageAs found it
                        // savable and the bounds were kept.
                        if (roiManagerWillBeSaved) {
                            writeROI(null);
                        }
                    }
                } 
                else {
                    showErrorDialog("There was a problem saving the image!", "Error");
                    Mango.clearIsExiting();

                    if (pb != null) {
                        pb.setIndeterminateMode(false);
                        pb.setValue(pb.getMax());
                    }

                    // ignore reload if a problem occurred
                    volumeWillBeReloaded = false;

                }

                // This re-enables the navigation that saveImageAs disabled, on every path except
                // close-on-save.
                setNavigationDisabled(false);
            }
        };
        SwingUtilities.invokeLater(runner);
    }

    /**
     * Indicate Volume has reloaded. Trigger next load if needed.
     * @param success true if the reload worked
     */
    public void volumeReloaded(final boolean success) {
        Runnable runner = new Runnable() {

            public void run() {
                if (success) {
                    reinitializeViewer();

                    // The stored display range is used only when it is non-empty. Otherwise the
                    // screen falls back to the full image range. For example, display min 0 and
                    // max 0 shows imageMin..imageMax.
                    if (volume.getDisplayMax() > volume.getDisplayMin()) {
                        screenVol.setScreenMin(volume.getDisplayMin());
                        screenVol.setScreenMax(volume.getDisplayMax());
                    } 
                    else {
                        screenVol.setScreenMin(volume.getImageMin());
                        screenVol.setScreenMax(volume.getImageMax());
                    }

                    updateTransformMode();
                    updateOrigin();
                    toolBox.updateCurrentState();
                    updateViewer();
                }

                endIndeterminateProgressBar();
                volumeWillBeReloaded = false;
                Mango.updateImageBrowser(getLoadedFile());
                // The next queued viewer is loaded even when the reload failed, so the load queue
                // keeps moving.
                mango.loadNextViewer();
            }
        };
        SwingUtilities.invokeLater(runner);
    }

    /**
     * Indicate the frame is created, set all needed prefs.
     */
    public void frameCreated() {
        // This is always true, so the next queued viewer always loads once the frame exists.
        boolean doLoadNext = true;
        if (!isActive()) {
            setAsCurrentViewer();
        }

        toolBox.setEnabledItems(true, true);
        if (toolBox.isGlobal()) {
            toolBox.updateGlobalState(screenVol.getScreenMin(), screenVol.getScreenMax());
        }
        frame.updateMenu();
        if (doLoadNext) {
            mango.loadNextViewer();
        }
    }

    /**
     * Indicate volume's range updated.
     * @param aVolume The volume that had its range updated
     * @param source Object that triggered the change
     */
    public void volumeRangeChanged(final Volume aVolume, final Object source) {
        Runnable runner = new Runnable() {

            public void run() {
                if (aVolume == volume) {
                    // A save-as that was waiting for the range update runs now, in place of the
                    // usual screen refresh.
                    if (saveAsAfterRangeUpdate != null) {
                        // range should now be set, we can save image
                        saveImageAs(saveAsAfterRangeUpdate.getSaveAsFile(),
                                saveAsAfterRangeUpdate.getSelectedTransform(),
                                saveAsAfterRangeUpdate.getSelectedOverlay(),
                                saveAsAfterRangeUpdate.getOrientation(),
                                saveAsAfterRangeUpdate.getSelectedFileImageType(),
                                saveAsAfterRangeUpdate.getSelectedFileHeaderType(),
                                saveAsAfterRangeUpdate.getOtherFormatName(),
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
                                saveAsAfterRangeUpdate.getSelectedSizeT());

                        // The pending save options are cleared so that the deferred save runs only
                        // once.
                        saveAsAfterRangeUpdate = null;
                    } 
                    else if (isImageLoaded()) {
                        reinitializeScreenValues();
                        updateSurface();
                    } else {
                        initializeViewer();
                    }
                } 
                else {
                    // When the changed volume is not the main one, source is cast to ScreenVolume,
                    // so overlay range events must pass their ScreenVolume as source.
                    ScreenVolume sourceScreenVol = (ScreenVolume)source;
                    ScreenVolume aScreenVol = overlayManager.getOverlay(aVolume);

                    // An overlay that is already loaded is only reinitialized. Otherwise the
                    // source ScreenVolume is initialized as a new overlay.
                    if ((aScreenVol != null) && aScreenVol.isLoaded()) {
                        reinitializeOverlay(aScreenVol);
                    }
                    else {
                        initializeOverlay(sourceScreenVol);
                    }
                }

                if (frame != null) {
                    frame.updateMenu();
                }
            }
        };
        SwingUtilities.invokeLater(runner);
    }

    /**
     * Indicate volume's load complete.
     * @param success true if the load was successful, false otherwise
     */
    public void volumeLoaded(boolean success) {
        volumeLoaded(success, false);
    }

    /**
     * Indicate volume's load complete.
     * @param success true if the load was successful, false otherwise
     * @param sameThread true to run same thread
     */
    public void volumeLoaded(final boolean success, boolean sameThread) {
        // With sameThread the work runs on the caller's thread. Otherwise it is queued on the
        // Swing event thread.
        if (sameThread) {
            doVolumeLoaded(success);
        }
        else {
            Runnable runner = new Runnable() {

                public void run() {
                    doVolumeLoaded(success);
                }
            };
            SwingUtilities.invokeLater(runner);
        }
    }

    /**
     * Complete the volume loading process.
     * @param success true if loaded correctly
     */
    public void doVolumeLoaded(boolean success) {
        setImageLoaded(success);
        if (isImageLoaded()) {
            AddImageDialog.setLastViewerParams(volume.getImageDimensions(), volume.getVoxelDimensions(), volume.getImageType(), volume.getOrientationString());
            if (addToFrame) {
                addToFrame();
            }

            Mango.printToConsole("Image [" + this.getImageTitle() + "] " + "loaded" + "\n");
            // A pending start operation runs once the image has loaded, after the progress bar
            // stops.
            if (startOperation != null) {
                endIndeterminateProgressBar();
                if (startOperation.isTimeOperation()) {
                    doOperationTimeStats();
                }
                else {
                    doOperationImage(startOperation.getOperation(), startOperation.isCurrentSliceOnly(), startOperation.isROI(), startOperation.isROIInside(),
                                     startOperation.useDataScale(), startOperation.isROISliceOnly(), startOperation.isAllTimepoints(),
                                     startOperation.getSliceDirection(), startOperation.getVolume());
                }
            }
        }
        else {
            // On failure the viewer is torn down, and the next queued viewer is still started.
            notifyAllListenersOfClosing();
            clear();
            mango.removeViewer(this);
            mango.loadNextViewer();
            // After a failed load this viewer is removed and its mango is nulled. Any later call
            // that uses mango, such as isUsingNearestNeighborInterpolation(), will throw.
            mango = null;
        }
    }

    /**
     * Should image be nearest neighbor or linear interpolation?
     * @return true if nearest neighbor interpolation
     */
    public boolean isUsingNearestNeighborInterpolation() {
        return mango.isNearestNeighbor();
    }

    /**
     * Copy process has ended. Fix up if successful.
     * @param success true if copied correctly
     * @param message explanation for any errors
     */
    public void copyCompleted(boolean success, String message) {
        if (success) {
            // clear ROI if requested
            if (clearROIAfterCopy) {
                if (toolBox.isVOIMode()) {
                    roiManager.clearROI();
                } 
                else {
                    // Outside VOI mode only the selected slice is cleared. The slice axis gets min
                    // == max == selected slice, and the other two axes get 0..dim. For example,
                    // axial slice 12 of a 256x256x40 volume clears x 0..256, y 0..256, z 12..12.
                    int sliceDirection = mainImage.getSliceDirection();
                    int zMin = 0;
                    int yMin = 0;
                    int xMin = 0;
                    int xMax = volume.getXDim();
                    int yMax = volume.getYDim();
                    int zMax = volume.getZDim();

                    // slice directions: 0 = axial, 1 = coronal, 2 = sagittal
                    if (sliceDirection == 0) {
                        zMin = zMax = roiManager.getSelectedSlice(sliceDirection);
                    } 
                    else if (sliceDirection == 1) {
                        yMin = yMax = roiManager.getSelectedSlice(sliceDirection);
                    } 
                    else if (sliceDirection == 2) {
                        xMin = xMax = roiManager.getSelectedSlice(sliceDirection);
                    }

                    roiManager.clearROI(xMin, xMax, yMin, yMax, zMin, zMax);
                }

                // The flag is reset so that later plain copies do not clear anything.
                clearROIAfterCopy = false;
            }
        } 
        else {
            showErrorDialog(message, "ROI Clipboard Error");
        }

        mango.updateMenus();
    }

    /**
     * Paste process has ended. Fix up if successful.
     * @param success true if successful
     * @param message explanation of any errors, none if successful
     */
    public void pasteCompleted(boolean success, String message) {
        if (!toolBox.isVOIMode()) {
            roiManager.setSelectedSlice(getMainSliceNumber(), getMainSliceDirection());
        }

        roiManager.setDirty(true);
        updateROISlices();
        paintAllSlices();
        mango.updateMenus();
    }

    /**
     * Cut ROI data from image. Copies and clears data.
     */
    public void cutROI() {
        if (hasSelectedROIs()) {
            // The flag must be set before copying. The actual clearing happens later in
            // copyCompleted, and only if the copy succeeds.
            clearROIAfterCopy = true;
            copyROI();
        }
    }

    /**
     * Cut POI data from image. Copies and clears data.
     */
    public void cutPOI() {
        if (hasSelectedPOIs()) {
            copyPOI();
            doClearPOI();
        }
        repaint();
    }

    /**
     * Cut LOI data from image. Copies and clears data.
     */
    public void cutLOI() {
        if (hasSelectedLOIs()) {
            copyLOI();
            doClearLOI();
        }
        repaint();
    }

    /**
     * Reset the contents of all clipboards.
     */
    public void resetAllClipboardsContents() {
        Mango.clipboard.reset();
        Mango.clipboardLOI.reset();
        Mango.clipboardPOI.reset();
    }

    /**
     * Set the clipboard user.
     */
    public void setClipboardUser() {
        Mango.clipboard.setCurrentUser(this);
    }

    /**
     * Copy the selected ROIs to the clipboard.
     */
    public void copyROI() {
        Mango.clipboard.setCurrentUser(this);
        Mango.clipboard.setCopyMask(roiManager.getSelectedROIs());

        int sliceDirection = getMainSliceDirection();
        if (toolBox.isVOIMode()) {
            // VOI mode copies the full 3D extent with the origin. Otherwise only the 2D plane of
            // the slice direction is copied: axial uses x/y, coronal x/z, and any other direction
            // y/z.
            Mango.clipboard.setDimensions(roiManager.getXDim(), roiManager.getYDim(), roiManager.getZDim(), volume.getXSize(), volume.getYSize(), volume.getZSize(),getOrigin());
        } 
        else if (sliceDirection == 0) {
            Mango.clipboard.setDimensions(roiManager.getXDim(), roiManager.getYDim(), volume.getXSize(), volume.getYSize());
        } 
        else if (sliceDirection == 1) {
            Mango.clipboard.setDimensions(roiManager.getXDim(), roiManager.getZDim(), volume.getXSize(), volume.getZSize());
        } 
        else {
            Mango.clipboard.setDimensions(roiManager.getYDim(), roiManager.getZDim(), volume.getYSize(), volume.getZSize());
        }

        roiManager.copy();
    }

    public void copyLOI() {
        Mango.clipboardLOI.copy(loiManagerAxial, loiManagerCoronal, loiManagerSagittal, isVOIMode());
    }

    public void copyPOI() {
        Mango.clipboardPOI.copy(poiManager, volume.getZDim(), volume.getXSize(), volume.getYSize(), volume.getZSize(), !isVOIMode(), getMainSliceDirection(), getMainSliceNumber());
    }

    public int getMainSliceX() {
        return mainImage.getXdim();
    }

    public int getMainSliceY() {
        return mainImage.getYdim();
    }

    public void pasteROI(byte pasteMask) {
        Mango.clipboard.setCurrentUser(this);
        if (roiBuffer == null) {
            makeROIFileBuffer();
        }

        // If the buffer still cannot be created, the paste is silently skipped.
        if (roiBuffer != null) {
            roiManager.deselectAll();

            for (int ctr = 0; ctr < 8; ctr++) {
                // Bits 0..7 of pasteMask select ROI indices, and each selected ROI that does not
                // exist yet is created. A mask of 0x05 initializes ROIs 0 and 2 if they are
                // missing.
                if (((pasteMask & (1 << ctr)) != 0) && !roiManager.hasROI(ctr)) {
                    roiManager.initROI(ctr);
                }
            }

            roiManager.paste();
        }
    }

    public void pastePOI() {
        poiManager.deselectAll();
        Mango.clipboardPOI.paste(poiManager);
        paintAllSlices();
    }

    public void pasteLOI() {
        Mango.clipboardLOI.paste(loiManagerAxial, loiManagerCoronal, loiManagerSagittal);
        deselectAllLOIs();
        paintAllSlices();
    }

    public boolean isUpdatingPolyline() {
        return mainImage.isUpdatingPolyline();
    }

    /**
     * Set preview display state for each ImageView.
     * @param bool true to show preview
     */
    public void setShowPreview(boolean bool) {
        axialImage.setShowPreview(bool);
        coronalImage.setShowPreview(bool);
        sagittalImage.setShowPreview(bool);
    }

    /**
     * Set preview position within image for each ImageView.
     * @param startX preview starting x position
     * @param sizeX preview x size
     * @param startY preview starting y position
     * @param sizeY preview y size
     * @param startZ preview starting z position
     * @param sizeZ preview z size
     * @param sliceSizeX ImageView slice size in x direction
     * @param sliceSizeY ImageView slice size in y direction
     * @param sliceSizeZ ImageView slice size in z direction
     */
    public void setPreviewPosition(int startX, int sizeX, int startY, int sizeY, int startZ, int sizeZ, double sliceSizeX, double sliceSizeY, double sliceSizeZ) {
        // convert from volume dimensions to screen image dimensions
        double xSize = volume.getXSize();
        double ySize = volume.getYSize();
        double zSize = volume.getZSize();

        // Voxel positions are converted to screen positions as position * sliceSize / voxelSize.
        // For example, startX 10 with sliceSizeX 2.0 and xSize 1.0 gives 20. Start and size are
        // rounded separately. Voxel sizes must be nonzero.
        int xStart = (int) Math.round(startX * sliceSizeX / xSize);
        int yStart = (int) Math.round(startY * sliceSizeY / ySize);
        int zStart = (int) Math.round(startZ * sliceSizeZ / zSize);
        int xEnd = xStart + (int) Math.round(sizeX * sliceSizeX / xSize);
        int yEnd = yStart + (int) Math.round(sizeY * sliceSizeY / ySize);
        int zEnd = zStart + (int) Math.round(sizeZ * sliceSizeZ / zSize);

        // Each view gets its own pair of axes: axial x/y, coronal x/z, sagittal y/z.
        axialImage.setPreviewPosition(xStart, xEnd, yStart, yEnd, sliceSizeX);
        coronalImage.setPreviewPosition(xStart, xEnd, zStart, zEnd, sliceSizeZ);
        sagittalImage.setPreviewPosition(yStart, yEnd, zStart, zEnd, sliceSizeY);
    }

    /**
     * Save the image with a new file name.
     * @param file the name to save under
     * @param transformIndex the transform matrix to use if requested
     * @param overlayIndex the overlay index
     * @param itNew the ImageType to use when saving the file
     * @param headerType the file header type
     * @param otherFormatName non-native Mango format name
     * @param applyDataScales scale image data before saving
     * @param nearestNeighbor use nearest neighbor interpolation
     * @param trilinear use tri-linear interpolation
     * @param sync use sinc interpolation
     * @param ib the image bounds to save
     * @return the volume was actually saved
     */
    public boolean saveImageAs(File file, int transformIndex, int overlayIndex, String orientation, ImageType itNew, int headerType, String otherFormatName, boolean applyDataScales, boolean nearestNeighbor, boolean trilinear, boolean sync, boolean threshold, boolean mix, boolean compress, boolean fitPrecision, boolean maintainZero, ImageBounds ib, double resliceX, double resliceY, double resliceZ, double resliceT) {
        try {
            setNavigationDisabled(true);
            volumeWillBeSaved = true;
            roiManagerWillBeSaved = roiCanBeSaved(false);
            // Bounds count as unchanged only when they span 0..dim-1 on every axis. For example,
            // an X dimension of 256 needs minX 0 and maxX 255. Any crop stops the ROI from being
            // saved and drops the surface renderer.
            boolean dimsChanged = ((ib.getMinX() != 0) || (ib.getMinY() != 0) || (ib.getMinZ() != 0) || (ib.getMaxX() != volume.getXDim()-1) || (ib.getMaxY() != volume.getYDim()-1) || (ib.getMaxZ() != volume.getZDim() - 1));
            if (dimsChanged) {
                // image dimensions not maintained, roi not saved
                roiManagerWillBeSaved = false;
                if (surfaceRender != null) {
                    axialImage.clearTextureData();
                    coronalImage.clearTextureData();
                    sagittalImage.clearTextureData();
                    surfaceRender.clear();
                    surfaceRender = null;
                }
            }

            // This must be computed before setLoadedURI switches the loaded file to the target.
            boolean overwrite = file.equals(getLoadedFile());
            boolean mmMode = false;
            Volume overlay = null;
            int overlayTransform = -1;

            // overlayIndex is 1-based, and 0 means no overlay. Index 2 selects overlay entry 1.
            if (overlayIndex > 0) {
                ScreenVolume overlayScreenVol = overlayManager.getOverlay(overlayIndex - 1);
                mmMode = overlayScreenVol.isMMmode();
                if (mmMode) {
                    overlayTransform = overlayScreenVol.getMMmodeTransformIndex();
                }
                overlay = overlayScreenVol.getVolume();
            }

            double overlayThreshold = 0.0;
            if (overlay != null) {
                // The threshold is the magnitude of the overlay's screen minimum. A screen min of
                // -3.5 gives 3.5.
                overlayThreshold = Math.abs(overlayManager.getOverlay(overlay).getScreenMin());
            }

            // The viewer now points at the new file, so a reload in volumeSaved reads the saved
            // copy.
            setLoadedURI(file.toURI());
            // The current screen range is stored on the volume before the write.
            volume.setDisplayValues(screenVol.getScreenMax(), screenVol.getScreenMin());
            volume.setCompression(compress);

            volume.writeFilesAs(file, itNew, transformIndex, orientation, screenVol.originImage, overwrite, headerType, otherFormatName, applyDataScales, isWorldMode(), overlay, mmMode, overlayTransform, nearestNeighbor, trilinear, sync, threshold, overlayThreshold, mix, fitPrecision, maintainZero, ib, resliceX, resliceY, resliceZ, resliceT, false);
        } 
        catch (FileNotFoundException ex) {
            System.err.println("Problem saving image!");
            System.err.println("saveImageAs(): " + ex.getMessage());
            showErrorDialog("Problem saving image file!\nCheck write permissions!", "Image Save Failed");
            // A failed save still goes through volumeSaved, which clears the reload and re-enables
            // navigation.
            volumeSaved(false, false, null, null, false);
        } 
        catch (Exception ex) {
            System.err.println("Problem saving image!");
            System.err.println("saveImageAs(): " + ex.getMessage());
            ex.printStackTrace();
            showErrorDialog("Problem saving image file!\n" + ex.getMessage(), "Image Save Failed");
            volumeSaved(false, false, null, null, false);
        }

        if (frame != null) {
            frame.updateMenu();
        }

        return imageSaved;
    }

}
