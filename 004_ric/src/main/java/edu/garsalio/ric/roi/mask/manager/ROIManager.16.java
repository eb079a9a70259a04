package edu.garsalio.ric.roi.mask.manager;
import edu.garsalio.ric.roi.ColorManager;
import edu.garsalio.ric.roi.ROIMaskManager;
import edu.garsalio.ric.roi.ROIOperationTreeNode;
import edu.garsalio.ric.roi.mask.Mask;
import edu.garsalio.ric.roi.mask.buffers.AbstractROIBuffer;
import edu.garsalio.ric.roi.mask.buffers.ROIByteBuffer;
import edu.garsalio.ric.roi.mask.buffers.ROIIntBuffer;
import edu.garsalio.ric.roi.mask.buffers.ROILongBuffer;
import edu.garsalio.ric.roi.mask.buffers.ROIShortBuffer;
import edu.garsalio.ric.roi.mask.clipboard.ROIClipboard;
import edu.garsalio.ric.utilities.BitUtilities;
import edu.garsalio.ric.volume.ImageBounds;
import edu.garsalio.ric.volume.LabelManager;
import java.awt.Point;
import java.util.Vector;

/**
 * Keeps the ROI masks of one volume in a per-voxel bit buffer where bit i marks ROI i, so up to 64
 * ROIs fit when the buffer holds a long per voxel.
 */
public class ROIManager implements ROIMaskManager, ColorManager, LabelManager {

    private ImageBounds undoBounds;
    private Mask[] rois;
    private AbstractROIBuffer roiBuffer;
    private ROIListener listener;
    private final ROIUser user;
    private boolean editingDisabled;
    private int currentROI;
    private int[] xyBuffer, xzBuffer, yzBuffer;
    private final ROIClipboard editClipboard;
    private final ROIClipboard undoClipboard;
    private final byte[][] axialROIShapeData;
    private final byte[][] coronalROIShapeData;
    private final byte[][] sagittalROIShapeData;
    private final byte[][] axialROIShapeDataSurface;
    private final byte[][] coronalROIShapeDataSurface;
    private final byte[][] sagittalROIShapeDataSurface;
    private final int xDim;
    private final int yDim;
    private final int zDim;

    private static final long[] MASKS = AbstractROIBuffer.getMasks();

    private void finishedChangingROI(String message, long changedMask,
            int changedSlice) {
        this.finishedChangingROI(message, false, changedMask, changedSlice);
    }

    private void finishedChangingROI(String message, boolean skipClipboard,
            long changedMask, int changedSlice) {

        // Editing is re-enabled before the listener runs, so a listener may start a new edit.
        this.editingDisabled = false;

        // A mask with bit 63 set is negative as a long, so it takes the else branch and reports
        // the current ROI, not the highest changed one.
        if (changedMask > 0L) {
            if (this.listener != null) {
                // When several ROIs changed, the listener is handed only the ROI of the highest
                // set bit, with the full mask alongside.
                this.listener.roiHasChanged(
                        this.rois[BitUtilities.findHighestOneBitIndex(changedMask)], message,
                        changedMask, changedSlice);
            }
        } else {
            if (this.listener != null) {
                this.listener.roiHasChanged(this.rois[this.currentROI], message,
                        changedMask, changedSlice);
            }
        }

        // When skipClipboard is true the undo clipboard is left open, and the caller must finish
        // it.
        if (!skipClipboard) {
            this.undoClipboard.finishPutting();
        }
    }

    private long getMaskInRange(int xMin, int xMax, int yMin, int yMax, int zMin, int zMax) {

        long maskInRange = 0L, usedROIs = this.roiBuffer.getUsed();

        for (int ctrZ = zMin; ctrZ <= zMax; ctrZ++) {
            int offsetZ = this.xDim * this.yDim * ctrZ;
            for (int ctrY = yMin; ctrY <= yMax; ctrY++) {
                int offsetY = this.xDim * ctrY;
                for (int ctrX = xMin; ctrX <= xMax; ctrX++) {

                    maskInRange |= this.roiBuffer.getCurrent(ctrX + offsetY
                            + offsetZ);

                    // The OR can only gain bits, so once it equals the used set no later voxel can
                    // add a used ROI and the scan stops early. An empty range (min > max) returns
                    // 0.
                    if (maskInRange == usedROIs) {
                        return usedROIs;
                    }
                }
            }
        }
        return maskInRange;
    }

    /**
     * Direction 0 is the XY slice, 1 is XZ and 2 is YZ; any other value returns null. The shared
     * buffer is zeroed and handed back, so a second call for the same direction wipes the first
     * caller's data.
     */
    private int[] getResetSliceBuffer(int direction) {
        int[] slice = null;

        if (direction == 0) {
            slice = this.xyBuffer;
        } else if (direction == 1) {
            slice = this.xzBuffer;
        } else if (direction == 2) {
            slice = this.yzBuffer;
        }

        if (slice != null) {
            for (int ctr = 0; ctr < slice.length; ctr++) {
                slice[ctr] = 0;
            }
        }

        return slice;
    }

    /**
     * Lists used ROI indices in ascending bit order. The current ROI is moved to the end or the
     * front; currentLast wins if both flags are set, and an unused current ROI is left out.
     */
    private Vector<Integer> getUsedIndices(boolean currentLast,
            boolean currentFirst) {

        Vector<Integer> indices = new Vector<Integer>();
        long usedROIs = this.roiBuffer.getUsed();
        boolean currentUsed = false;

        for (int ctr = 0; ctr < 64; ctr++) {
            if ((usedROIs & 1L << ctr) != 0L) {

                if (ctr == this.currentROI) {
                    if (currentLast || currentFirst) {
                        currentUsed = true;
                        continue;
                    }
                }

                indices.add(ctr);
            }
        }

        if (currentUsed) {
            if (currentLast) {
                indices.add(this.currentROI);
            } else if (currentFirst) {
                indices.insertElementAt(this.currentROI, 0);
            }
        }

        return indices;
    }

    /**
     * Only grows the buffer; a request at or below the current maximum does nothing, and the
     * listener is not told.
     */
    private void increaseColors(int numColors) {

        if (numColors > this.roiBuffer.getMaximumColors()) {

            if (numColors == 16) {
                this.increaseColors();
            } else if (numColors == 32) {

                if (this.roiBuffer.getMaximumColors() == 8) {

                    ROIIntBuffer intBuffer;

                    if (this.roiBuffer.hasBuffer()) {
                        // The cast assumes an 8-color buffer is always a ROIByteBuffer, and
                        // likewise 16 colors a ROIShortBuffer; any other pairing throws
                        // ClassCastException.
                        intBuffer = new ROIIntBuffer((ROIByteBuffer)this.roiBuffer);
                    } else {
                        intBuffer = new ROIIntBuffer(this.xDim, this.yDim, this.zDim);
                    }

                    // Listeners are warned before the field is swapped, while the old buffer is
                    // still in place.
                    this.colorsWillChange(32);
                    this.roiBuffer = intBuffer;
                } else if (this.roiBuffer.getMaximumColors() == 16) {
                    this.increaseColors();
                }
            } else if (numColors == 64) {

                if (this.roiBuffer.getMaximumColors() == 8) {

                    ROILongBuffer longBuffer;

                    if (this.roiBuffer.hasBuffer()) {
                        longBuffer = new ROILongBuffer((ROIByteBuffer)this.roiBuffer);
                    } else {
                        longBuffer = new ROILongBuffer(this.xDim, this.yDim, this.zDim);
                    }

                    this.colorsWillChange(64);
                    this.roiBuffer = longBuffer;
                } else if (this.roiBuffer.getMaximumColors() == 16) {

                    ROILongBuffer longBuffer;

                    if (this.roiBuffer.hasBuffer()) {
                        longBuffer = new ROILongBuffer((ROIShortBuffer)this.roiBuffer);
                    } else {
                        longBuffer = new ROILongBuffer(this.xDim, this.yDim, this.zDim);
                    }

                    this.colorsWillChange(64);
                    this.roiBuffer = longBuffer;
                } else {
                    this.increaseColors();
                }
            }

            // Runs after any growth, with the requested count rather than the count actually
            // reached.
            if (this.listener != null) {
                this.listener.willAddMoreROIColors(numColors);
            }
        }
    }

    /**
     * Bit 0x10 marks a voxel as inside the shape. 0x80 records an edge on a voxel's low-x side and
     * 0x40 on its low-y side, so an edge toward +x or +y is stored on that neighbor instead.
     */
    private void makeAxialPath(int xLoc, int yLoc, int roiID, boolean surface) {

        int
                offset = xLoc + this.xDim * yLoc,
                offsetMinusX = offset - 1,
                offsetPlusX = offset + 1,
                offsetMinusY = offset - this.xDim,
                offsetPlusY = offset + this.xDim;

        byte[][] data = null;

        if (surface) {
            data = this.axialROIShapeDataSurface;
        } else {
            data = this.axialROIShapeData;
        }

        if (xLoc == 0) {
            data[roiID][offset] |= 0x80;
        }

        if (yLoc == 0) {
            data[roiID][offset] |= 0x40;
        }

        if (xLoc > 0 && (data[roiID][offsetMinusX] & 0x10) == 0) {
            data[roiID][offset] |= 0x80;
        }

        // The high-x side of this voxel is the low-x side of its neighbor, so the flag goes on
        // offsetPlusX.
        if (xLoc < (this.xDim - 1) && (data[roiID][offsetPlusX] & 0x10) == 0) {
            data[roiID][offsetPlusX] |= 0x80;
        }

        if (yLoc > 0 && (data[roiID][offsetMinusY] & 0x10) == 0) {
            data[roiID][offset] |= 0x40;
        }

        if (yLoc < (this.yDim - 1) && (data[roiID][offsetPlusY] & 0x10) == 0) {
            data[roiID][offsetPlusY] |= 0x40;
        }
    }

    /**
     * Same edge scheme as the axial path, with z as the row and xDim as the row stride.
     */
    private void makeCoronalPath(int xLoc, int zLoc, int roiID, boolean surface) {

        int
                offset = xLoc + this.xDim * zLoc,
                offsetMinusX = offset - 1,
                offsetPlusX = offset + 1,
                offsetMinusY = offset - this.xDim,
                offsetPlusY = offset + this.xDim;

        byte[][] data = null;

        if (surface) {
            data = this.coronalROIShapeDataSurface;
        } else {
            data = this.coronalROIShapeData;
        }

        if (xLoc == 0) {
            data[roiID][offset] |= 0x80;
        }

        if (zLoc == 0) {
            data[roiID][offset] |= 0x40;
        }

        if (xLoc > 0 && (data[roiID][offsetMinusX] & 0x10) == 0) {
            data[roiID][offset] |= 0x80;
        }

        if (xLoc < (this.xDim - 1) && (data[roiID][offsetPlusX] & 0x10) == 0) {
            data[roiID][offsetPlusX] |= 0x80;
        }

        if (zLoc > 0 && (data[roiID][offsetMinusY] & 0x10) == 0) {
            data[roiID][offset] |= 0x40;
        }

        if (zLoc < (this.zDim - 1) && (data[roiID][offsetPlusY] & 0x10) == 0) {
            data[roiID][offsetPlusY] |= 0x40;
        }
    }

    /**
     * Allocates a new long array each call, sized like the int slice buffer for that direction; an
     * unknown direction returns null.
     */
    private long[] makeLongSliceBuffer(int direction) {

        long[] slice = null;

        if (direction == 0) {
            slice = new long[this.xyBuffer.length];
        } else if (direction == 1) {
            slice = new long[this.xzBuffer.length];
        } else if (direction == 2) {
            slice = new long[this.yzBuffer.length];
        }

        return slice;
    }

    /**
     * Same edge scheme, with y as the column, z as the row and yDim as the row stride.
     */
    private void makeSagittalPath(int yLoc, int zLoc, int roiID, boolean surface) {

        int
                offset = yLoc + this.yDim * zLoc,
                offsetMinusX = offset - 1,
                offsetPlusX = offset + 1,
                offsetMinusY = offset - this.yDim,
                offsetPlusY = offset + this.yDim;

        byte[][] data = null;

        if (surface) {
            data = this.sagittalROIShapeDataSurface;
        } else {
            data = this.sagittalROIShapeData;
        }

        if (yLoc == 0) {
            data[roiID][offset] |= 0x80;
        }

        if (zLoc == 0) {
            data[roiID][offset] |= 0x40;
        }

        if (yLoc > 0 && (data[roiID][offsetMinusX] & 0x10) == 0) {
            data[roiID][offset] |= 0x80;
        }

        if (yLoc < (this.yDim - 1) && (data[roiID][offsetPlusX] & 0x10) == 0) {
            data[roiID][offsetPlusX] |= 0x80;
        }

        if (zLoc > 0 && (data[roiID][offsetMinusY] & 0x10) == 0) {
            data[roiID][offset] |= 0x40;
        }

        if (zLoc < (this.zDim - 1) && (data[roiID][offsetPlusY] & 0x10) == 0) {
            data[roiID][offsetPlusY] |= 0x40;
        }
    }

    /**
     * A progress meter is shown only when the pending undo spans more than one slice.
     */
    private boolean needsProgressMeter() {
        return this.undoBounds != null && !this.undoBounds.isSingleSlice();
    }

    /**
     * Runs on a new thread and returns at once; callers cannot assume the operation has finished.
     */
    private void operationROI(final ROIOperationTreeNode op, final ImageBounds bounds) {

        Thread workThread = new Thread(new Runnable() {
            @Override
            public void run() {
                ROIManager.this.doOperationROI(op, bounds);
            }
        }, "ROIManager.operationROI() Thread");

        workThread.start();
    }

    private void pasteSeries() {

        Thread workThread = new Thread(new Runnable() {
            @Override
            public void run() {
                ROIManager.this.doPasteSeries();
            }
        }, "ROIManager.pasteSeries() Thread");

        workThread.start();
    }

    private void pasteSlice() {

        this.editClipboard.initializeGetting();

        int pastedX = this.editClipboard.getX();
        int pastedY = this.editClipboard.getY();
        double pastedXSize = this.editClipboard.getXSize();
        double pastedYSize = this.editClipboard.getYSize();
        int sliceDirection = this.user.getSliceDirection();
        int xMin = 0, yMin = 0, zMin = 0;
        int xMax = this.xDim - 1, yMax = this.yDim - 1, zMax = this.zDim - 1;
        long copyMask = this.editClipboard.getCopyMask();
        boolean isCopyMultiSelected = this.editClipboard.isMultiSelectionCopied();
        // Read before any resize; MASKS is static, so the bit for the current ROI does not depend
        // on the buffer width.
        long currentColorPasteMask = MASKS[this.currentROI];

        //increase max color if needed//////////////////////////
        this.increaseColors(this.editClipboard.getCopyMaskMaxColors());

        // mark the pasted colors as used
        if (isCopyMultiSelected) {
            for (int ctr = 0; ctr < this.roiBuffer.getMaximumColors(); ctr++) {
                if (((copyMask >> ctr) & 1L) == 1L) {
                    this.willUseROI(ctr);
                }
            }
        } else {
            this.willUseROI(this.currentROI);
        }

        long pastedMask = 0L;

        if (sliceDirection == 0) {

            zMin = zMax = this.user.getSliceNumber();

            double thisXSize = this.user.getBaseVolume().getXSize();
            double thisYSize = this.user.getBaseVolume().getYSize();

            double xRatio = thisXSize / pastedXSize;
            double yRatio = thisYSize / pastedYSize;

            // These bounds stop at xDim-2 and yDim-2, matching the loop extent, so the undo region
            // and the values put below agree in size.
            this.willChangeROI(new ImageBounds(0, this.xDim - 2, 0, this.yDim - 2, zMin, zMax), this.isUsing4dROI(), sliceDirection);

            byte[] pasteBuffer = editClipboard.makePasteBuffer(pastedX * pastedY);
            editClipboard.get(pasteBuffer);

            for (int ctrY = yMin; ctrY < this.yDim - 1; ctrY++) {
                for (int ctrX = xMin; ctrX < this.xDim - 1; ctrX++) {

                    int offset = ctrX + this.xDim * ctrY + this.xDim * this.yDim * zMin;
                    long oldMaskData = this.roiBuffer.getCurrent(offset);
                    long pasteMask;

                    // Every visited voxel's old value goes to undo in loop order, whether or not
                    // anything is pasted there, so a restore must walk the same order.
                    this.undoClipboard.put(oldMaskData);

                    // Nearest-lower resampling: sizes of 1.0 here and 2.0 in the pasted slice give
                    // a ratio of 0.5, so ctrX 5 reads pasted column 2.
                    int pasteIndexY = (int) (ctrY * yRatio);
                    int pasteIndexX = (int) (ctrX * xRatio);

                    // Target voxels that map beyond the pasted slice receive nothing.
                    if (pasteIndexX < pastedX && pasteIndexY < pastedY) {
                        pasteMask = editClipboard.getPasteValue(pasteIndexY * pastedX + pasteIndexX);
                        // With several ROIs copied, only those copied colors carry over. With one,
                        // any copied color is repainted as the current ROI.
                        if (isCopyMultiSelected) {
                            pasteMask &= copyMask;
                        } else {
                            if ((pasteMask & copyMask) != 0L) {
                                pasteMask = currentColorPasteMask;
                            } else {
                                pasteMask = 0L;
                            }
                        }
                    } else {
                        pasteMask = 0L;
                    }

                    pastedMask |= pasteMask;
                    // Pasting ORs into the old value, so it adds to existing ROIs and never clears
                    // a voxel.
                    this.roiBuffer.putCurrent(offset, oldMaskData | pasteMask);
                }
            }
        } // coronal
        else if (sliceDirection == 1) {

            yMin = yMax = this.user.getSliceNumber();

            double thisXSize = this.user.getBaseVolume().getXSize();
            double thisYSize = this.user.getBaseVolume().getZSize();

            double xRatio = thisXSize / pastedXSize;
            double yRatio = thisYSize / pastedYSize;

            this.willChangeROI(new ImageBounds(0, this.xDim - 2, yMin, yMax, 0, this.zDim - 2), this.isUsing4dROI(), sliceDirection);

            byte[] pasteBuffer = editClipboard.makePasteBuffer(pastedX * pastedY);
            editClipboard.get(pasteBuffer);

            for (int ctrZ = zMin; ctrZ < this.zDim - 1; ctrZ++) {
                for (int ctrX = xMin; ctrX < this.xDim - 1; ctrX++) {

                    int offset = ctrX + this.xDim * yMin + this.xDim * this.yDim * ctrZ;
                    long oldMaskData = this.roiBuffer.getCurrent(offset);

                    long pasteMask;

                    this.undoClipboard.put(oldMaskData);

                    int pasteIndexY = (int) (ctrZ * yRatio);
                    int pasteIndexX = (int) (ctrX * xRatio);

                    if (pasteIndexX < pastedX && pasteIndexY < pastedY) {
                        pasteMask = editClipboard.getPasteValue(pasteIndexY * pastedX + pasteIndexX);
                        if (isCopyMultiSelected) {
                            pasteMask &= copyMask;
                        } else {
                            if ((pasteMask & copyMask) != 0L) {
                                pasteMask = currentColorPasteMask;
                            } else {
                                pasteMask = 0L;
                            }
                        }
                    } else {
                        pasteMask = 0L;
                    }

                    pastedMask |= pasteMask;
                    this.roiBuffer.putCurrent(offset, oldMaskData | pasteMask);
                }
            }
        } // sagittal
        else if (sliceDirection == 2) {

            xMin = xMax = this.user.getSliceNumber();

            // In a sagittal slice the pasted x axis is the volume's y and the pasted y axis is its
            // z.
            double thisXSize = this.user.getBaseVolume().getYSize();
            double thisYSize = this.user.getBaseVolume().getZSize();

            double xRatio = thisXSize / pastedXSize;
            double yRatio = thisYSize / pastedYSize;

            this.willChangeROI(new ImageBounds(xMin, xMax, 0, this.yDim - 2, 0, this.zDim - 2), this.isUsing4dROI(), sliceDirection);

            byte[] pasteBuffer = editClipboard.makePasteBuffer(pastedX * pastedY);
            editClipboard.get(pasteBuffer);

            for (int ctrZ = zMin; ctrZ < this.zDim - 1; ctrZ++) {
                for (int ctrY = yMin; ctrY < this.yDim - 1; ctrY++) {

                    int offset = xMin + this.xDim * ctrY + this.xDim * this.yDim * ctrZ;
                    long oldMaskData = this.roiBuffer.getCurrent(offset);
                    long pasteMask;

                    this.undoClipboard.put(oldMaskData);

                    int pasteIndexY = (int) (ctrZ * yRatio);
                    int pasteIndexX = (int) (ctrY * xRatio);

                    if (pasteIndexX < pastedX && pasteIndexY < pastedY) {
                        pasteMask = editClipboard.getPasteValue(pasteIndexY * pastedX + pasteIndexX);
                        if (isCopyMultiSelected) {
                            pasteMask &= copyMask;
                        } else {
                            if ((pasteMask & copyMask) != 0L) {
                                pasteMask = currentColorPasteMask;
                            } else {
                                pasteMask = 0L;
                            }
                        }
                    } else {
                        pasteMask = 0L;
                    }
                    
                    pastedMask |= pasteMask;
                    this.roiBuffer.putCurrent(offset, oldMaskData | pasteMask);
                }
            }
        }

        this.editClipboard.finishGetting();
        // Slice -1 is passed because the change is not reported against a single slice index.
        this.finishedChangingROI("pasted", pastedMask, -1);
        // The selection is cleared only after listeners have seen the pasted change.
        this.deselectAll();
    }

    private void pasteVolume() {

        Thread workThread = new Thread(new Runnable() {
            @Override
            public void run() {
                ROIManager.this.doPasteVolume();
            }
        }, "ROIManager.pasteVolume() Thread");

        workThread.start();
    }

    private void reflect(final ImageBounds bounds, final int direction,
            final int axis, final boolean isVertical) {

        Thread workThread = new Thread(new Runnable() {
            @Override
            public void run() {
                ROIManager.this.doReflection(bounds, direction, axis, isVertical);
            }
        }, "ROIManager.reflect() Thread");

        workThread.start();
    }

    private ImageBounds selectedComponentAction2D(Point startPoint,
            int sliceDirection, int sliceNum, boolean removeThis,
            boolean dilate, boolean erode, boolean copy, boolean isRange,
            boolean isSmart, double min, double max) {

        // Any direction other than 0 or 1 is handled as sagittal.
        if (sliceDirection == 0) {
            return this.selectedComponentAction2DAxial(startPoint, sliceDirection, sliceNum, removeThis,
                    dilate, erode, copy, isRange, isSmart, min, max);
        } else if (sliceDirection == 1) {
            return this.selectedComponentAction2DCoronal(startPoint, sliceDirection, sliceNum, removeThis,
                    dilate, erode, copy, isRange, isSmart, min, max);
        } else {
            return this.selectedComponentAction2DSagittal(startPoint, sliceDirection, sliceNum, removeThis,
                    dilate, erode, copy, isRange, isSmart, min, max);
        }
    }
}
