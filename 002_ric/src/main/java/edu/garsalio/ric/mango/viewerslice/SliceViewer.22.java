package edu.garsalio.ric.mango.viewerslice;
import edu.garsalio.ric.mango.Mango;
import edu.garsalio.ric.mango.ViewerController;
import edu.garsalio.ric.mango.core.Capturable;
import edu.garsalio.ric.mango.dialogs.modal.AddImageDialog;
import edu.garsalio.ric.mango.dialogs.script.Recordable;
import edu.garsalio.ric.mango.viewerslice.components.labeleditor.SeriesLabelEditorUser;
import edu.garsalio.ric.mango.viewerslice.dialogs.logical.operations.LogicalOpListener;
import edu.garsalio.ric.mango.viewerslice.screen.OverlayManager;
import edu.garsalio.ric.mango.viewerslice.screen.ScreenSlice;
import edu.garsalio.ric.mango.viewerslice.screen.ScreenVolume;
import edu.garsalio.ric.mango.viewerslice.window.ViewerFrame;
import edu.garsalio.ric.mango.viewersurface.operations.io.SurfaceIOListener;
import edu.garsalio.ric.roi.MetadataUser;
import edu.garsalio.ric.roi.ROILabelUser;
import edu.garsalio.ric.roi.ROIOperationTreeNode;
import edu.garsalio.ric.roi.lines.LineListener;
import edu.garsalio.ric.roi.lines.LineUser;
import edu.garsalio.ric.roi.lines.manager.LOIManager;
import edu.garsalio.ric.roi.mask.buffers.AbstractROIBuffer;
import edu.garsalio.ric.roi.mask.clipboard.ROIClipboardUser;
import edu.garsalio.ric.roi.mask.manager.ROIListener;
import edu.garsalio.ric.roi.mask.manager.ROIManager;
import edu.garsalio.ric.roi.mask.manager.ROIUser;
import edu.garsalio.ric.roi.points.PointListener;
import edu.garsalio.ric.roi.points.PointUser;
import edu.garsalio.ric.roi.points.manager.POIManager;
import edu.garsalio.ric.utilities.AppLogger;
import edu.garsalio.ric.utilities.FileUtilities;
import edu.garsalio.ric.utilities.StringUtilities;
import edu.garsalio.ric.volume.Coordinate;
import edu.garsalio.ric.volume.ImageBounds;
import edu.garsalio.ric.volume.ImageVolume;
import edu.garsalio.ric.volume.LabelListener;
import edu.garsalio.ric.volume.Volume;
import edu.garsalio.ric.volume.VolumeListener;
import edu.garsalio.ric.volume.VolumeUser;
import edu.garsalio.ric.volume.operations.OperationListener;
import edu.garsalio.ric.volume.operations.calculation.CalcSeriesOp;
import edu.garsalio.ric.volume.operations.calculation.ImageCalcExpression;
import java.awt.dnd.DropTargetListener;
import java.awt.event.KeyListener;
import java.awt.geom.AffineTransform;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.ByteBuffer;
import javax.swing.JPanel;

import org.apache.commons.lang3.StringUtils;

public class SliceViewer extends JPanel implements Capturable, DropTargetListener, KeyListener, LabelListener,
        LineListener, LineUser, MetadataUser, OperationListener, PointListener, PointUser, ROIClipboardUser,
        ROILabelUser, ROIListener, ROIUser, Recordable, SeriesLabelEditorUser, LogicalOpListener, SurfaceIOListener,
        ViewerController, VolumeListener, VolumeManager, VolumeUser {


    /**
     * Remembered destination for ROI saves that are given no file.
     */
    private File roiFileGZIP;


    /**
     * Operation run automatically once the volume finishes loading. Type 1 is run as a time series
     * operation.
     */
    private ImageCalcExpression startOperation;


    private LOIManager loiManagerAxial, loiManagerCoronal, loiManagerSagittal;

    private Mango mango;

    private OverlayManager overlayManager;

    private POIManager poiManager;




    private ROIManager roiManager;






    private ScreenVolume baseScreenVolume;

    private ViewerFrame frame;

    /**
     * The main Volume.
     */
    private Volume volume;


    /**
     * Set while an ROI file is being read or saved.
     */
    private boolean navigationDisabled;

    protected ScreenSlice mainImage;

    /**
     * Performs the actual volume operation on the ROI.
     *
     * @param op             The current operation.
     * @param color          The ROI color to operate on.
     * @param sliceNum       The slice number.
     * @param sliceDirection The slice direction.
     * @param sameThread     Whether or not to do this on the same thread.
     */
    private void doOperationROI(ROIOperationTreeNode op, int color, int sliceNum, int sliceDirection, boolean sameThread) {
        // This makes the given color the current ROI before operating on it. The color remains
        // current afterwards.
        roiManager.setCurrentROI(color);

        roiManager.operationROI(op, sliceNum, sliceDirection, sameThread);
    }

    /**
     * Performs a statistical operation on this 4D ImageVolume or 4D operation
     * on this 3D ImageVolume.
     *
     * @param newThread  Whether or not to start a new thread.
     */
    private void doOperationTimeStats(boolean newThread) {
        // Nothing runs while another volume operation is in progress or when no start operation is
        // set.
        if(volume.isOperationInProgress()) {
            return;
        }

        if(startOperation == null) {
            return;
        }

        CalcSeriesOp calcOp = new CalcSeriesOp(this, this);

        if(newThread) {
            calcOp.processOperationSeriesStat(startOperation);
        } else {
            calcOp.runOperationSeriesStat(startOperation);
        }
    }

    /**
     * Reads an ROI file saved in the old format: point data, line data for the
     * three orientations, then one mask byte per voxel.
     */
    private void doReadOldROIFormat(URI externalROIFile) {
        setROIFile(externalROIFile);
        roiManager.makeROIBuffer();

        BufferedInputStream input = null;
        byte[] buffer = new byte[2048];

        try {
            startIndeterminateProgressBar();
            navigationDisabled = true;

            input = FileUtilities.getInputStream(externalROIFile, true);

            byte[] poiSizeBytes = readROIBytes(input, 4);
            int bytesRead;

            // ByteBuffer reads big-endian, so the 4-byte point-data length is taken most
            // significant byte first.
            ByteBuffer poiSizeBuffer = ByteBuffer.wrap(poiSizeBytes);
            int poiSize = poiSizeBuffer.getInt();
            if(poiSize > 0) {
                byte[] poiBytes = readROIBytes(input, poiSize);
                poiManager.putData(poiBytes);
            }

            // Three big-endian lengths follow, one per line manager, in the order axial, coronal,
            // sagittal. A length of zero or less skips that block.
            byte[] loiSizeBytes = readROIBytes(input, 12);

            ByteBuffer loiSizeBuffer = ByteBuffer.wrap(loiSizeBytes);
            int axialLOISize = loiSizeBuffer.getInt();
            int coronalLOISize = loiSizeBuffer.getInt();
            int sagittalLOISize = loiSizeBuffer.getInt();

            if(axialLOISize > 0) {
                byte[] axialBytes = readROIBytes(input, axialLOISize);
                loiManagerAxial.putData(axialBytes);
            }
            if(coronalLOISize > 0) {
                byte[] coronalBytes = readROIBytes(input, coronalLOISize);
                loiManagerCoronal.putData(coronalBytes);
            }
            if(sagittalLOISize > 0) {
                byte[] sagittalBytes = readROIBytes(input, sagittalLOISize);
                loiManagerSagittal.putData(sagittalBytes);
            }

            // This probes for mask data. If the stream is already at its end, the points and lines
            // are kept and the ROI buffer made above stays empty.
            bytesRead = input.read(buffer);
            if(bytesRead != -1) {
                roiManager.makeROIBuffer();
                AbstractROIBuffer roiBuffer = roiManager.getBuffer();

                long bytesReadTotal = 0L;

                // The expected mask length uses each dimension plus one. For example, a 2x3x4
                // volume expects 3*4*5 = 60 mask bytes.
                int fileDims = (volume.getXDim() + 1) * (volume.getYDim() + 1) *
                        (volume.getZDim() + 1);
                long roiMask = 0L;

                buildorig:
                while(bytesRead != -1) {
                    for(int i = 0; i < bytesRead; i++) {
                        // Bits from every mask byte are OR-ed together so that afterwards each set
                        // bit marks an ROI color present somewhere in the file.
                        roiMask = roiMask | buffer[i];

                        // Mask bytes fill the buffer in file order, one voxel per byte, using a
                        // running offset across 2048-byte reads.
                        int offset = (int) (bytesReadTotal + i);
                        // A file with more mask bytes than fileDims stops here. Setting the total
                        // to -1 forces the size check below to fail, so both too many and too few
                        // mask bytes are rejected.
                        if(offset >= fileDims) {
                            bytesReadTotal = -1;
                            break buildorig;
                        }

                        roiBuffer.putCurrent(offset,
                                ((int) buffer[i]) & 0xff);
                    }

                    bytesReadTotal += bytesRead;
                    bytesRead = input.read(buffer);
                }

                if(bytesReadTotal != fileDims) {
                    throw new IllegalStateException("ROI file size does not match image size!");
                }

                int maxColors = roiManager.getMaximumColors();

                if(roiBuffer != null) {
                    for(int ctr = 0; ctr < maxColors; ctr++) {
                        // Only colors that actually appear in the mask are initialized.
                        if(((roiMask >> ctr) & 1) == 1) {
                            roiManager.initROI(ctr);
                        }
                    }

                    int ctr;
                    // This finds the lowest color bit set in roiMask. If no bit is set, ctr ends
                    // at maxColors and the modulo below turns it into 0. For example, with 8
                    // colors, a mask of 0b0100 selects color 2 and a mask of 0 selects color 0.
                    for(ctr = 0; ctr < maxColors && ((roiMask >> ctr) & 1) != 1;
                        ctr++) {
                        ;
                    }
                    roiManager.setCurrentROI(ctr % maxColors);
                }
            }
        } catch(IllegalStateException ex) {
            AppLogger.error(ex);
            mango.showErrorDialog("Problem loading ROI file!\n" + ex.getMessage(),
                    "ROI Load Failed");
        } catch(IOException ex) {
            AppLogger.error(ex);
            mango.showErrorDialog("Problem loading ROI file!\n" +
                    ex.getMessage(), "ROI Load Failed");
        } finally {
            try {
                if(input != null) {
                    input.close();
                }
            } catch(IOException ex) {
                AppLogger.error(ex);
            }

            // These steps run whether or not the read failed, so navigation is re-enabled, the
            // progress bar stops and the next viewer still loads after an error dialog.
            importROICompleted(null, null);
            navigationDisabled = false;
            endIndeterminateProgressBar();
            mango.loadNextViewer();
        }
    }

    /**
     * Reads the given number of bytes from the stream, growing the result as
     * data arrives.
     */
    private static byte[] readROIBytes(BufferedInputStream input, int size) throws IOException {
        // Initial capacity is capped at 8192, so a large declared size does not allocate up front.
        // Memory grows only as bytes actually arrive.
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(size, 8192));
        byte[] chunk = new byte[8192];
        int remaining = size;
        // read may return fewer bytes than requested, so this loops until the declared size is
        // reached. A size of zero or less returns an empty array.
        while(remaining > 0) {
            int bytesRead = input.read(chunk, 0, Math.min(chunk.length, remaining));
            if(bytesRead == -1) {
                throw new EOFException("Unexpected end of ROI file!");
            }
            out.write(chunk, 0, bytesRead);
            remaining -= bytesRead;
        }
        return out.toByteArray();
    }

    /**
     * Saves the current ROI to a file.
     *
     * @param selectedFileVal   The selected ROI file.
     * @param selectedSaveIndex The file format.
     */
    private void doSaveROI(File selectedFileVal, int selectedSaveIndex) {
        File selectedFile = selectedFileVal;

        // A null file means "save again": it reuses the remembered file, or creates one when none
        // exists yet. A non-null file becomes the remembered file for later saves.
        if(selectedFile == null) {
            selectedFile = roiFileGZIP;
            if(selectedFile == null) {
                makeROIGZIPFile();
                selectedFile = roiFileGZIP;
            }
        } else {
            roiFileGZIP = selectedFile;
        }

        String ext = ".nii.gz";
        String filename = selectedFile.getName();
        // Names without ".nii.gz" have it appended, and the remembered file is updated as well.
        // For example, "brain" becomes "brain.nii.gz" and "brain.nii" becomes "brain.nii.nii.gz".
        if(!filename.endsWith(".nii.gz")) {
            selectedFile = roiFileGZIP = new File(roiFileGZIP.getParent(), roiFileGZIP.getName() + "." +
                    "nii" + "." + "gz");
        }

        // An empty ROI is not written. Any existing file is deleted and the ROI is still reported
        // as saved.
        if(isROIEmpty()) {
            if(roiFileGZIP.exists()) {
                FileUtilities.delete(roiFileGZIP);
            }
            roiSaved(true, null);
            return;
        }

        File file = selectedFile;
        if(canWriteROIFile()) {
            setNavigationDisabled(true);
            roiManager.doSaveROI(file, selectedSaveIndex);
            setNavigationDisabled(false);
        }
    }

    /**
     * Performs one of the threshold to ROI options.
     *
     * @param minResult    The minimum result.
     * @param maxResult    The maximum result.
     * @param isRange      Whether or not a range is being performed.
     * @param isShrinkWrap Whether or not shrink wrapping is being performed.
     * @param isConvexHull Whether or not a convex hull is being performed.
     * @param isPercentMax Whether or not a percent of max is being used.
     * @param isExcludeZero Whether or not zero should be excluded from the computation.
     * @param direction    The direction (0, 1 or 2), any other value for 3D.
     * @param shrinkWrapROI Whether or not the shrinkwrap is being performed with
     *                      respect to the current ROI only.
     */
    private void doThresholdToROI(double minResult, double maxResult,
                                  boolean isRange, boolean isShrinkWrap,
                                  boolean isConvexHull, boolean isPercentMax,
                                  boolean isExcludeZero, boolean isSeries,
                                  boolean isDynamicThreshold, int direction,
                                  boolean shrinkWrapROI, String labelText) {
        // Convex hull takes precedence over both the range and the shrink-wrap options.
        if(isConvexHull) {
            doConvexHull(minResult, maxResult, isPercentMax, isExcludeZero, false, getROIManager().getBuffer().getSelected(), isRange, isSeries, isDynamicThreshold);
        } else if(isRange) {
            if(isShrinkWrap) {
                if(isMultiSliceMode()) {
                    // In multi-slice mode, directions 0, 1 and 2 shrink-wrap every slice in that
                    // direction, and any other value shrink-wraps in 3D. In single-slice mode the
                    // direction is passed through unchanged.
                    if(direction == 0) {
                        doActionShrinkWrap2DAllSlices(0,
                                minResult, maxResult, shrinkWrapROI,
                                isPercentMax, isExcludeZero, isSeries, isDynamicThreshold);
                    } else if(direction == 1) {
                        doActionShrinkWrap2DAllSlices(1,
                                minResult, maxResult, shrinkWrapROI,
                                isPercentMax, isExcludeZero, isSeries, isDynamicThreshold);
                    } else if(direction == 2) {
                        doActionShrinkWrap2DAllSlices(2,
                                minResult, maxResult, shrinkWrapROI,
                                isPercentMax, isExcludeZero, isSeries, isDynamicThreshold);
                    } else {
                        doActionShrinkWrap3D(minResult, maxResult,
                                shrinkWrapROI, isPercentMax, isExcludeZero, isSeries, isDynamicThreshold);
                    }
                } else {
                    doActionShrinkWrap2D(direction, minResult, maxResult,
                            shrinkWrapROI, isPercentMax, isExcludeZero, isSeries, isDynamicThreshold);
                }
            } else {
                if(isMultiSliceMode()) {
                    doActionRangeROI(minResult, maxResult, isPercentMax, isExcludeZero, isSeries, isDynamicThreshold);
                } else {
                    doActionRangeROISlice(getMainSliceNumber(),
                            getMainSliceDirection(), minResult, maxResult,
                            isPercentMax, isExcludeZero, isSeries, isDynamicThreshold);
                }
            }
        } else {
            if(isShrinkWrap) {
                if(isMultiSliceMode()) {
                    if(direction == 0) {
                        // Without a range, Double.MAX_VALUE serves as the upper bound, so only the
                        // minimum limits the result.
                        doActionShrinkWrap2DAllSlices(0,
                                minResult, Double.MAX_VALUE, shrinkWrapROI,
                                isPercentMax, isExcludeZero, isSeries, isDynamicThreshold);
                    } else if(direction == 1) {
                        doActionShrinkWrap2DAllSlices(1,
                                minResult, Double.MAX_VALUE, shrinkWrapROI,
                                isPercentMax, isExcludeZero, isSeries, isDynamicThreshold);
                    } else if(direction == 2) {
                        doActionShrinkWrap2DAllSlices(2,
                                minResult, Double.MAX_VALUE, shrinkWrapROI,
                                isPercentMax, isExcludeZero, isSeries, isDynamicThreshold);
                    } else {
                        doActionShrinkWrap3D(minResult, Double.MAX_VALUE,
                                shrinkWrapROI, isPercentMax, isExcludeZero, isSeries, isDynamicThreshold);
                    }
                } else {
                    doActionShrinkWrap2D(direction, minResult,
                            Double.MAX_VALUE, shrinkWrapROI, isPercentMax, isExcludeZero, isSeries, isDynamicThreshold);
                }
            } else {
                if(isMultiSliceMode()) {
                    doActionThresholdROI(minResult, isPercentMax,
                            isExcludeZero, isSeries, isDynamicThreshold);
                } else {
                    doActionThresholdROISlice(getMainSliceNumber(),
                            getMainSliceDirection(), minResult, isPercentMax, isExcludeZero, isSeries, isDynamicThreshold);
                }
            }
        }

        // The label is applied to whichever ROI is current once the operation has been started.
        if(StringUtils.isNotBlank(labelText)) {
            setLabel(roiManager.getROI(roiManager.getCurrentROI()), labelText);
        }
    }

    /**
     * Undoes altering the ROI.
     *
     * @param sameThread Whether or not to do this on the same thread.
     */
    private void doUndoROI(boolean sameThread) {
        roiManager.undoROI(sameThread);
    }

    /**
     * Called when a volume has been loaded.
     *
     * @param success   Whether or not the volume was loaded successfully.
     * @param sameThread Whether or not to do this on the same thread.
     */
    private void doVolumeLoaded(boolean success, boolean sameThread) {
        setImageLoaded(success);
        if(isImageLoaded()) {
            AddImageDialog.setLastViewerParams(volume.getImageDimensions(),
                    volume.getVoxelDimensions(), volume.getImageType(),
                    volume.getOrientationString());
            addToFrame();
            if(frame != null) {
                frame.updateSeriesManager();
            }

            AppLogger.info("Image [" + getImageTitle() + "] " + "loaded");

            // A start operation attached to the load runs once the image is shown. The thread flag
            // is inverted here because the callee takes "new thread" rather than "same thread".
            if(startOperation != null) {
                endIndeterminateProgressBar();
                // type 1 is a time series operation
                if(startOperation.getType() == 1) {
                    doOperationTimeStats(!sameThread);
                } else {
                    doOperationImage(startOperation, !sameThread);
                }
            }
        } else {
            if(!mango.isApplet()) {
                // Listeners are notified before clearing, and mango is nulled last because the
                // preceding calls still use it. In applet mode a failed viewer is left in place.
                notifyAllListenersOfClosing();
                clear();
                mango.removeViewer(this);
                mango.loadNextViewer();
                mango = null;
            }
        }
    }

    /**
     * Finds the first overlay that has a time series.
     *
     * @return The first overlay with a time series.
     */
    private ScreenVolume findFirstOverlayTimeseries() {
        ScreenVolume[] overlays = overlayManager.getAllOverlays();
        if(overlays != null) {
            for(ScreenVolume overlay : overlays) {
                if(overlay != null) {
                    if(overlay.getVolume().getNumTimepoints() > 1) {
                        return overlay;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Finds the next overlay that requires saving after a save, or null if
     * there is no next.
     *
     * @param lastSavedOverlayVol The previous overlay, or null if this is the
     *                            first. Returns the first.
     * @return The next overlay or null if there is no next.
     */
    private Volume findNextOverlayToSave(Volume lastSavedOverlayVol) {
        ScreenVolume[] screenVolumes = overlayManager.getAllOverlays();

        // With no previous overlay, the search starts at the first overlay. Otherwise it skips
        // overlays up to and including the one whose volume is identical (==) to the last saved
        // one. If that volume is not found, the result is null.
        boolean found = lastSavedOverlayVol == null;
        for(ScreenVolume overlayScreenVol : screenVolumes) {
            if(overlayScreenVol != null) {
                if(found) {
                    Volume overlayVol = overlayScreenVol.getVolume();
                    File overlayFile = new File(overlayScreenVol.getURI());

                    // An overlay qualifies only if it is dirty, allowed to be overwritten and
                    // writable to its own URI.
                    if(overlayVol.isDirty() && !overlayVol.cannotBeOverwritten() &&
                       overlayVol.isWritable(overlayFile)) {
                        return overlayVol;
                    }
                } else {
                    if(overlayScreenVol.getVolume() == lastSavedOverlayVol) {
                        found = true;
                    }
                }
            }
        }
        return null;
    }

    private ScreenVolume findTopOverlayTimeseries() {
        //Prefer the current overlay if it is a time series, then the other overlays.
        if(getCurrentScreenVolume() == getScreenVolume()) {
            return findFirstOverlayTimeseries();
        } else {
            if(getCurrentScreenVolume().getVolume().getNumTimepoints() > 1) {
                return getCurrentScreenVolume();
            } else {
                return findFirstOverlayTimeseries();
            }
        }
    }

    private ScreenVolume findVolume(ImageVolume volume) {
        ScreenVolume screenVol = findOverlay((Volume) volume);
        // Volumes that are not overlays fall back to the base screen volume.
        if(screenVol == null) {
            screenVol = getBaseScreenVolume();
        }
        return screenVol;
    }






    /**
     * Convenience method.
     */
    private Coordinate getCurrentCoordinate(ScreenVolume aScreenVol,
                                            Coordinate coor,
                                            Coordinate coorNew) {
        return getCurrentCoordinate(aScreenVol, coor, coorNew, false);
    }

    private Coordinate getCurrentWorldCoordinate(Coordinate coor) {
        return getCurrentCoordinate(baseScreenVolume, null, coor, false, false,
                true);
    }

    /**
     * Determines the name for this viewer's image.
     *
     * @return The image title.
     */
    private String getImageTitle(ScreenVolume sv) {
        // The result is null when the screen volume has no volume. A blank title falls back to a
        // name derived from the URI.
        String name = null;

        if(sv.getVolume() != null) {
            name = sv.getVolume().getTitle();
            if(StringUtils.isBlank(name)) {
                name = StringUtilities.makeNiceImageName(FileUtilities.getName(sv.getURI()));
            }
        }

        return name;
    }

    /**
     * Returns the current slicenumber and slicedirection bounds.
     *
     * @return The main slice bounds.
     */
    private ImageBounds getMainScreenSliceBounds() {
        ImageBounds ib = null;

        int sliceDirection = getMainSliceDirection();
        // Bounds are inclusive and fix one axis at the main slice. Direction 0 fixes Z, 1 fixes Y,
        // 2 fixes X, and any other value yields null. For example, a 256x256x100 image at
        // direction 0, slice 40 gives x 0..255, y 0..255, z 40..40.
        if(sliceDirection == 0) {
            ib = new ImageBounds(0, getXDim() - 1, 0, getYDim() - 1,
                    getMainSliceNumber(), getMainSliceNumber());
        } else if(sliceDirection == 1) {
            ib = new ImageBounds(0, getXDim() - 1, getMainSliceNumber(),
                    getMainSliceNumber(), 0, getZDim() - 1);
        } else if(sliceDirection == 2) {
            ib = new ImageBounds(getMainSliceNumber(), getMainSliceNumber(), 0,
                    getYDim() - 1, 0, getZDim() - 1);
        }

        return ib;
    }

    /**
     * Determines the script expression to use for the slice direction. If the
     * slice direction is the same as the main slice direction, the script
     * variable "&lt;object&gt;.sliceDirection" is used. If not, the slice
     * direction's number is used.
     *
     * @param sliceDirection The slice direction to get the script expression
     *                       for.
     * @return The script expression to use for the slice direction.
     */
    private String getScriptSliceDirection(int sliceDirection) {
        if(sliceDirection == getMainSliceDirection()) {
            return getScriptObjectName() + ".sliceDirection";
        } else {
            return String.valueOf(sliceDirection);
        }
    }

    /**
     * Determines the script expression to use for the slice number. If the
     * slice number is the same as the main slice number, the script variable
     * "&lt;object&gt;.sliceNumber" is used. If not, the difference from the
     * main slice number is subtracted from that variable.
     *
     * @param sliceNumber The slice number to get the script expression for.
     * @return The script expression to use for the slice number.
     */
    private String getScriptSliceNumber(int sliceNumber) {
        if(sliceNumber == getMainSliceNumber()) {
            return getScriptObjectName() + ".sliceNumber";
        } else {
            // Other slices are expressed relative to the script variable. For example, with main
            // slice 40 and slice 37 the result is "<object>.sliceNumber - 3".
            return getScriptObjectName() + ".sliceNumber" + " - " +
                    (getMainSliceNumber() - sliceNumber);
        }
    }

    /**
     * Sets the transform that scales and centers the image within the given width.
     *
     * @param image     The image that will be displayed.
     * @param transform The transform to set.
     * @param width     The width to scale to.
     * @param lower     Whether or not to render at half scale.
     */
    protected void getTransformParameters(ScreenSlice image,
                                          AffineTransform transform,
                                          double width, boolean lower) {
        // Half-scale rendering divides both the scale and the available width by 2.
        double bigScale = lower ? 2 : 1;

        double scaleX, scaleY, transX, transY;

        // Scale is derived from the axis with the larger physical extent. The other axis follows
        // by the image's aspect ratio.
        if(image.getXmm() > image.getYmm()) {
            scaleX = (width / getLongestDim()) / bigScale *
                    (image.getXSize() / getLongestDimSize());
            scaleY = ((width / getLongestDim()) * image.getYXratio()) / bigScale *
                    (image.getXSize() / getLongestDimSize());
        } else {
            scaleX = ((width / getLongestDim()) * image.getXYratio()) / bigScale *
                    (image.getYSize() / getLongestDimSize());
            scaleY = (width / getLongestDim()) / bigScale *
                    (image.getYSize() / getLongestDimSize());
        }

        // The image is centered by splitting the leftover space evenly. For example, with width
        // 512, full scale, xdim 256 and scaleX 1.5, the image is 384 wide and transX is 64.
        transX = ((width / bigScale) - (image.getXdim() * scaleX)) / 2;

        transY = ((width / bigScale) - (image.getYdim() * scaleY)) / 2;

        transform.setTransform(scaleX, 0, 0, scaleY, transX, transY);
    }

    /**
     * Determines if this LOIManager has any changes.
     *
     * @return Whether or not this LOIManager has any changes.
     */
    private boolean hasDirtyLOIManager() {
        // True if any of the three line managers has unsaved changes.
        return loiManagerAxial.isDirty() || loiManagerCoronal.isDirty() || loiManagerSagittal.isDirty();
    }

    /**
     * Determines if this LOIManager has any redos.
     *
     * @return Whether or not this LOIManager has any redos.
     */
    private boolean hasRedoLOI() {
        if(loiManagerAxial.hasRedo()) {
            return true;
        }
        if(loiManagerCoronal.hasRedo()) {
            return true;
        }
        if(loiManagerSagittal.hasRedo()) {
            return true;
        }
        return false;
    }

    /**
     * Determines if this POIManager has any redos.
     *
     * @return Whether or not this POIManager has any redos.
     */
    private boolean hasRedoPOI() {
        return poiManager.hasRedo();
    }

    private boolean hasRedoROI() {
        return roiManager.hasRedo();
    }

    /**
     * Determines if there are any selected voxels in the current slice direction & slice.
     *
     * @return True if there are selected voxels in the current slice, false otherwise.
     */
    private boolean hasSelectedROIInCurrentSlice() {
        int sliceStatsDirection, sliceStatsCurrentSlice;

        sliceStatsDirection = mainImage.getSliceDirection();
        sliceStatsCurrentSlice = mainImage.getCurrentSlice();

        // Any direction other than 0 or 1 is treated as direction 2 and tested on a fixed X slice.
        if(sliceStatsDirection == 0) {
            return roiManager.hasSelectedInRange(
                    0,
                    volume.getXDim() - 1,
                    0,
                    volume.getYDim() - 1,
                    sliceStatsCurrentSlice,
                    sliceStatsCurrentSlice);
        } else {
            if(sliceStatsDirection == 1) {
                return roiManager.hasSelectedInRange(
                        0,
                        volume.getXDim() - 1,
                        sliceStatsCurrentSlice,
                        sliceStatsCurrentSlice,
                        0,
                        volume.getZDim() - 1);
            } else {
                return roiManager.hasSelectedInRange(
                        sliceStatsCurrentSlice,
                        sliceStatsCurrentSlice,
                        0,
                        volume.getYDim() - 1,
                        0,
                        volume.getZDim() - 1);
            }
        }
    }

}
