package edu.garsalio.ric.roi.mask.manager;

import edu.garsalio.ric.mango.ProgressMeter;
import edu.garsalio.ric.roi.ColorManager;
import edu.garsalio.ric.roi.EquivalentSetManager;
import edu.garsalio.ric.roi.Metadata;
import edu.garsalio.ric.roi.MetadataUser;
import edu.garsalio.ric.roi.ROIMaskManager;
import edu.garsalio.ric.roi.mask.buffers.AbstractROIBuffer;
import edu.garsalio.ric.roi.mask.clipboard.ROIClipboard;
import edu.garsalio.ric.utilities.AppLogger;
import edu.garsalio.ric.utilities.BitUtilities;
import edu.garsalio.ric.volume.Coordinate;
import edu.garsalio.ric.volume.Header;
import edu.garsalio.ric.volume.ImageBounds;
import edu.garsalio.ric.volume.ImageDimensions;
import edu.garsalio.ric.volume.ImageType;
import edu.garsalio.ric.volume.InvalidHeaderException;
import edu.garsalio.ric.volume.LabelList;
import edu.garsalio.ric.volume.LabelManager;
import edu.garsalio.ric.volume.Volume;
import edu.garsalio.ric.volume.VolumeData;
import edu.garsalio.ric.volume.VolumeIOException;
import edu.garsalio.ric.volume.VoxelDimensions;
import java.awt.Point;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

/**
 * Each voxel holds a long bitmask, and ROI index n owns the bit MASKS[n].
 */
public class ROIManager implements ROIMaskManager, ColorManager, LabelManager {
    private ImageBounds undoBounds;
    private AbstractROIBuffer roiBuffer;
    private ROIListener listener;
    private final ROIUser user;
    private boolean editingDisabled;
    private boolean hasRedo;
    private boolean hasUndo;
    private int currentROI;
    private int undoDirection;
    private int[] yzBuffer;
    private final Map<Integer, Solid> solidShapeMap;
    private final LabelList labels;
    private final ROIClipboard undoClipboard;
    private final int xDim;
    private final int yDim;
    private final int zDim;
    private static final long[] MASKS = AbstractROIBuffer.getMasks();

    /**
     * Grows the current ROI over the in-range component of one sagittal slice that contains the
     * seed.
     */
    private void selectedComponentAction2DValueSagittal(Point startPoint,
            int sliceDirection, int sliceNum, double min, double max) {
        VolumeData volData = new VolumeData(user);
        double current = volData.getValue(sliceNum, startPoint.x, startPoint.y);

        if (current < min || current > max) {
            return;//Don't bother if the seed point is not in range
        }
        //Wait until here to announce that we are affecting an ROI
        willUseROI(currentROI);
        willChangeROI(new ImageBounds(sliceNum, sliceNum, 0, yDim - 2, 0, zDim - 2),
                false, sliceDirection);
        EquivalentSetManager equivSetManager = new EquivalentSetManager(false);
        equivSetManager.addStartVal(0);
        int componentCtr = 0;

        // slice aliases the shared yzBuffer, which is cleared before reuse.
        int[] slice = yzBuffer;
        for (int ctr = 0; ctr < yzBuffer.length; ctr++) {
            slice[ctr] = 0;
        }

        //Label the connected in-range components of the sagittal slice
        for (int ctrZ = 0; ctrZ < zDim - 1; ctrZ++) {
            int offsetROIZ = yDim * ctrZ;
            // Negative when ctrZ is 0, but it is read only behind a ctrZ != 0 check, just as
            // offsetROIMinusY is read only behind ctrY != 0.
            int offsetROIZMinusZ = yDim * (ctrZ - 1);
            for (int ctrY = 0; ctrY < yDim - 1; ctrY++) {
                int offsetROI = ctrY + offsetROIZ;

                int offsetROIMinusY = ctrY - 1 + offsetROIZ;
                int offsetROIMinusZ = ctrY + offsetROIZMinusZ;
                // Out-of-range voxels keep label 0, the background.
                slice[offsetROI] = 0;
                current = volData.getValue(sliceNum, ctrY, ctrZ);

                if (current >= min && current <= max) {
                    if (ctrY != 0 && slice[offsetROIMinusY] != 0 && ctrZ != 0 && slice[offsetROIMinusZ] != 0) {
                        slice[offsetROI] = slice[offsetROIMinusY];

                        if (slice[offsetROIMinusY] != slice[offsetROIMinusZ]) {
                            equivSetManager.addPair(slice[offsetROIMinusY], slice[offsetROIMinusZ]);
                        }

                    } else if (ctrY != 0 && slice[offsetROIMinusY] != 0) {
                        slice[offsetROI] = slice[offsetROIMinusY];

                        if (((ctrZ != 0) && (slice[offsetROIMinusZ] != 0)) && (slice[offsetROIMinusY] != slice[offsetROIMinusZ])) {
                            equivSetManager.addPair(slice[offsetROIMinusY], slice[offsetROIMinusZ]);
                        }

                    } else if (ctrZ != 0 && slice[offsetROIMinusZ] != 0) {
                        slice[offsetROI] = slice[offsetROIMinusZ];

                        if ((ctrY != 0 && slice[offsetROIMinusY] != 0) && (slice[offsetROIMinusY] != slice[offsetROIMinusZ])) {
                            equivSetManager.addPair(slice[offsetROIMinusY], slice[offsetROIMinusZ]);
                        }

                    } else {
                        // Keeps the equivalence sets in step with the new label number.
                        equivSetManager.incrementSetMap();

                        componentCtr++;
                        slice[offsetROI] = componentCtr;
                    }
                }
            }
        }

        // In this view startPoint.x is the y coordinate and startPoint.y the z coordinate,
        // matching the getValue call at the top.
        int seed = slice[startPoint.x + yDim * startPoint.y];

        // One entry per label 0..componentCtr, so every value in slice indexes it.
        boolean[] contains = new boolean[componentCtr + 1];

        findConnectedLabels(contains, equivSetManager, seed);

        int yLimit = yDim - 1;
        int zLimit = zDim - 1;

        for (int ctrZ = 0; ctrZ < zLimit; ctrZ++) {
            int offsetROIZ = yDim * ctrZ;
            int offsetROIByteArrayZ = (xDim * yDim) * ctrZ;
            for (int ctrY = 0; ctrY < yLimit; ctrY++) {
                int offsetROI = ctrY + offsetROIZ;
                // The mask buffer is x-fastest, x + xDim*y + xDim*yDim*z, with x fixed at the
                // sagittal slice.
                int offsetROIByteArray = sliceNum + xDim * ctrY + offsetROIByteArrayZ;
                long oldMaskData = roiBuffer.getCurrent(offsetROIByteArray);

                if (contains[slice[offsetROI]]) {
                    roiBuffer.putCurrent(offsetROIByteArray, oldMaskData | MASKS[currentROI]);
                } else {
                    roiBuffer.putCurrent(offsetROIByteArray, oldMaskData);
                }
            }
        }
        finishedChangingROI("grew", MASKS[currentROI], -1);

        // Clears the used and selected flags of any selected ROI left empty.
        updateUsedROIs(roiBuffer.getSelected());
    }

    private void selectedComponentAction3D(final Coordinate coordinate, final boolean isInValueRange,
            final boolean removeThis, final boolean dilate, final boolean erode,
            final boolean copy, final boolean isSmart, final double min, final double max) {

        VolumeData volData = new VolumeData(user);
        // With isInValueRange set but not isSmart, no seed check is made.
        if (isInValueRange) {
            if (isSmart) {
                double value = volData.getValue(coordinate.xInt, coordinate.yInt, coordinate.zInt);

                if (value < min || value > max) {
                    return;//Don't bother if the seed point is not in range
                }
            }
        } else {
            long value = roiBuffer.getCurrent(coordinate.xInt + xDim * coordinate.yInt + xDim * yDim * coordinate.zInt);
            if ((value & MASKS[currentROI]) == 0) {
                return;//Don't bother if the seed point is not in the current ROI
            }
        }

        // The work runs off the calling thread, so this method returns before the ROI changes; the
        // seed checks above run first so no thread starts for an unusable seed.
        Thread workThread = new Thread(new Runnable() {
            @Override
            public void run() {
                doSelectedComponentAction3D(coordinate, isInValueRange, removeThis,
                        dilate, erode, copy, isSmart, min, max);
            }
        }, "ROIManager.doSelectedComponentAction3D() Thread");

        workThread.start();

    }

    public void setSelectedState(int num, boolean bool) {
        if (bool) {
            roiBuffer.addSelected(MASKS[num]);
        } else {
            roiBuffer.removeSelected(MASKS[num]);
        }

        // The listener is notified even if the bit was already in that state.
        if (listener != null) {
            listener.roiSelectionHasChanged();
        }
    }

    /**
     * Keeps its own ImageBounds instance rather than the caller's.
     */
    private void setUndoBounds(ImageBounds bounds, int direction) {
        undoBounds = new ImageBounds(bounds);
        undoDirection = direction;
    }

    private void setUsedROIs(long usedMask, boolean update) {
        long oldUsedMask = roiBuffer.getUsed();
        long usedROIs = oldUsedMask;
        long selectedROIs = roiBuffer.getSelected();

        // The used mask is replaced outright, and the selection is then limited to ROIs still in
        // use.
        usedROIs = usedMask;
        selectedROIs &= usedMask;

        roiBuffer.setUsed(usedROIs);
        roiBuffer.setSelected(selectedROIs);

        if (oldUsedMask != usedROIs) {
            this.setDirty(true);
        }

        // Calls updateROIBufferSeries(false) only when asked to and no ROI remains in use.
        if (update) {
            if (usedROIs == 0) {
                updateROIBufferSeries(false);
            }
        }
    }

    private void updateUsedROIs(long testMask) {
        final long stillUsedMask = roiBuffer.isEmptyOf(testMask);
        // Only bits in testMask can be cleared, and none are added. For example, testMask 0b0110
        // with stillUsedMask 0b0010 gives nowEmptyMask 0b0100, which is dropped from both used and
        // selected.
        final long nowEmptyMask = testMask & ~stillUsedMask;

        final long usedFilterMask = ~nowEmptyMask;
        final long oldUsedMask = roiBuffer.getUsed();
        long usedROIs = oldUsedMask;
        long selectedROIs = roiBuffer.getSelected();

        usedROIs &= usedFilterMask;//Clear erased masks
        selectedROIs &= usedFilterMask;//Clear erased masks

        roiBuffer.setUsed(usedROIs);
        roiBuffer.setSelected(selectedROIs);

        if (oldUsedMask != usedROIs) {
            this.setDirty(true);
        }

        if (usedROIs == 0) {
            updateROIBufferSeries(false);
        }
    }

    private void willChangeROI(ImageBounds bounds, boolean isSeries,
            int sliceDirection) {
        willChangeROI(bounds, isSeries, sliceDirection, false, false);
    }

    private void willChangeROI(ImageBounds bounds, boolean isSeries,
            int sliceDirection, boolean skipClipboard) {
        willChangeROI(bounds, isSeries, sliceDirection, skipClipboard, false);
    }

    private void willChangeROI(ImageBounds bounds, boolean isSeries,
            int sliceDirection, boolean skipClipboard, boolean skipReset) {
        roiBuffer.rewind();

        if (!user.isShowingROI()) {
            user.setShowROI(true);
        }

        // This mutates the caller's bounds so T covers the whole series or just the current point.
        // It must come before setUndoBounds so the undo region has the same time range.
        if (isSeries) {
            bounds.setRangeT(0, user.getCurrentVolume().getSeriesLength() - 1);
        } else {
            bounds.setRangeT(user.getCurrentVolume().getCurrentSeriesPoint(), user.getCurrentVolume().getCurrentSeriesPoint());
        }

        if (!skipClipboard) {
            if (skipReset == false) {
                if (listener != null) {
                    listener.resetAllClipboardsUndo();
                }
            }
            setUndoBounds(bounds, sliceDirection);
            undoClipboard.initializePutting();
        }

        // A new change makes undo available and discards any redo.
        hasUndo = true;
        hasRedo = false;

        setDirty(true);

        editingDisabled = true;
        // The cached solid for the current ROI no longer matches its mask.
        solidShapeMap.remove(Integer.valueOf(currentROI));

    }

    /**
     * Creates the buffer lazily and calls initROI only when an ROI index goes from unused to used.
     */
    private void willUseROI(int roiIndex) {
        if (!roiBuffer.hasBuffer()) {
            makeROIBuffer();
        }

        long usedROIs = roiBuffer.getUsed();

        if ((usedROIs & MASKS[roiIndex]) == 0) {
            roiBuffer.addUsed(MASKS[roiIndex]);
            initROI(roiIndex);
        }
    }

    //+==============================================================================================
    //+== LabelManager Implementation ==========================================================================
    //+==============================================================================================
    @Override
    public String[] getLabelModel() {
        return labels.getLabelModel();
    }

    public void doSaveROI(File file, int selectedSaveIndex) {
        ProgressMeter progress = user.makeProgressMeter();
        progress.setIndeterminateMode(true);
        progress.start(0, 0, 100);

        Volume volume = (Volume) (user.getBaseVolume());
        boolean isLittleEndian = volume.getImageType().isLittleEndian();
        // -1 sets every bit so all ROIs are saved; otherwise only one bit is set, e.g. index 3
        // gives 0b1000.
        long saveMask = selectedSaveIndex!=-1 ? 1L << (selectedSaveIndex) : -1L;
        
        byte[] extData = null;        
        int extSize = 0;

        try {
            extData = Metadata.writeMetadata((MetadataUser) user, selectedSaveIndex).getBytes("utf-8");
            extSize = extData.length;
            // The 8 and 20 bytes cover the seven ints written before the metadata: the total size
            // and six zeros.
            extSize += 8;
            extSize += 20;
            // Pads to the next multiple of 16, and a size that is already aligned still gains a
            // full 16 bytes. For example, 100 metadata bytes give 128, which becomes 144, while 90
            // bytes give 118, which becomes 128.
            int diffIntegral = 16 - extSize%16;  //pad extension data out to a 16 byte multiple
           
            extSize += diffIntegral;
        } catch (ParserConfigurationException e) {
            AppLogger.error(e);
        } catch (TransformerException e) {
            AppLogger.error(e);
        } catch (UnsupportedEncodingException e) {
            AppLogger.error(e);
        }

        byte[] extensionData = null;
        
        // If metadata writing failed, extSize stays 0 and the volume gets a null extension.
        if(extSize>0){
            extensionData = new byte[extSize];
            ByteBuffer extensionBuf = ByteBuffer.wrap(extensionData);
            extensionBuf.order(isLittleEndian?ByteOrder.LITTLE_ENDIAN:ByteOrder.BIG_ENDIAN);

            //total size, then six zero integers, then the metadata
            extensionBuf.putInt(extSize);
            extensionBuf.putInt(0);
            extensionBuf.putInt(0);
            extensionBuf.putInt(0);
            extensionBuf.putInt(0);
            extensionBuf.putInt(0);
            extensionBuf.putInt(0);
            // Bytes after the metadata stay zero as padding, since a new byte array starts zeroed.
            extensionBuf.put(extData);              
        }
        
        // These locals shadow the fields of the same names and are read from the base volume.
        int xDim = volume.getXDim();
        int yDim = volume.getYDim();
        int zDim = volume.getZDim();
        double xSize = volume.getXSize();
        double ySize = volume.getYSize();
        double zSize = volume.getZSize();

        long maxBitValue = 0;
        maxBitValue = findMaxBitValue();
        boolean success = false;

        try {
            ImageDimensions id = new ImageDimensions(xDim + 1, yDim + 1, zDim + 1, getBuffer().getSeriesLength());
            VoxelDimensions vd = new VoxelDimensions(xSize, ySize, zSize, 0.0);
            vd.setSpatialUnit(volume.getVoxelDimensions().getSpatialUnit());
            vd.setTemporalUnit(volume.getVoxelDimensions().getTemporalUnit());
            ImageType it = new ImageType(getBuffer().getMaximumColors() / 8,
                    3, getBuffer().getMaximumColors(), isLittleEndian);
            Header header = new Header(it, id, vd);
            header.setImageFile(file);
            header.setOrientation("XYZ+--");
            header.getImageRange().setDisplayMax(maxBitValue);
            header.getImageRange().setDisplayMin(0.0);
            header.getImageRange().setImageMax(maxBitValue);
            header.getImageRange().setImageMin(0.0);
            it.setCompressionType(1);

            // In world mode the base volume's NIFTI orientation is not copied.
            if (!user.isWorldMode()) {
                header.copyNIFTIOrientation(volume.getNIFTIObject());
            }

            Volume vol = null;
            if (getBuffer().getByteBuffers() != null) {
                vol = new Volume(header, true, getBuffer().getByteBuffers());
            } else {
                vol = new Volume(header, true, null);
            }
            
            vol.setExtension(extensionData);
            vol.setAsNativeIntegerBuffer();
            vol.setOrigin(volume.getOrigin());
            vol.setNativeDataTypeSaveMask(saveMask);

            ImageBounds ib = new ImageBounds(0, xDim - 1, 0, yDim - 1, 0, zDim - 1);

            // Only 4D ROIs get a T range spanning the whole series.
            if (isUsing4dROI()) {
                ib.setRangeT(0, getBuffer().getSeriesLength() - 1);
            }

            vol.setImageDescription("Mango ROI");
            // The saved type is sized from the used-ROI mask, so it can be narrower than the
            // in-memory type built above.
            int precisionNeeded = BitUtilities.findNeededPrecision(getBuffer().getUsed());
            ImageType itSaved = new ImageType(precisionNeeded / 8, 3,
                    precisionNeeded, isLittleEndian);
            itSaved.setCompressionType(1);

            vol.writeFilesAs(file, itSaved, 0,
                    volume.getOrientationString(), volume.getOrigin(), true, "NIFTI",
                    false, false, null, false, -1, true, false,
                    false, false, 0.0, false, false,
                    false, ib, xSize, ySize, zSize, 0.0, true);

            // Restores the all-ROIs mask after writing.
            vol.setNativeDataTypeSaveMask(-1L);
            success = true;
        } catch (InvalidHeaderException ex) {
            AppLogger.error(ex);
            user.showErrorMessage("Problem writing file! \n" + ex.getMessage(), "ROI Export Error");
            return;
        } catch (VolumeIOException ex) {
            AppLogger.error(ex);
            user.showErrorMessage("Problem writing file! \n" + ex.getMessage(), "ROI Export Error");
            return;
        } finally {
            progress.setIndeterminateMode(false);
            progress.setValue(progress.getMax());

            if (listener != null) {
                listener.roiSaved(success, file);
            }
        }
    }
}
