package edu.garsalio.ric.roi.mask.manager;
import edu.garsalio.ric.roi.ColorManager;
import edu.garsalio.ric.roi.EquivalentSetManager;
import edu.garsalio.ric.roi.ROIMaskManager;
import edu.garsalio.ric.roi.mask.buffers.AbstractROIBuffer;
import edu.garsalio.ric.roi.mask.clipboard.ROIClipboard;
import edu.garsalio.ric.roi.mask.clipboard.ROIClipboardUser;
import edu.garsalio.ric.volume.ImageBounds;
import edu.garsalio.ric.volume.LabelManager;
import edu.garsalio.ric.volume.VolumeData;
import java.awt.Point;

/**
 * Keeps the ROI mask of an xDim by yDim by zDim volume. Each ROI is addressed by its entry in
 * MASKS, applied to a voxel's mask word.
 */
public class ROIManager
        implements ROIMaskManager, ColorManager, LabelManager {    
    private static final long[] MASKS = AbstractROIBuffer.getMasks();

    private AbstractROIBuffer roiBuffer;
    private final ROIUser user;
    private int currentROI;
    /**
     * Scratch label buffers reused by the 2D component actions. They must hold at least xDim*yDim
     * and xDim*zDim entries.
     */
    private int[] xyBuffer, xzBuffer;
    private final ROIClipboard editClipboard, undoClipboard;
    private final int xDim, yDim, zDim;

    // Labels the connected components of the current ROI in an axial slice, then dilates, erodes,
    // copies, removes, preserves or measures the bounds of the component under the start point.
    private ImageBounds selectedComponentAction2DAxial(Point startPoint, int sliceDirection,
            int sliceNum, boolean removeThis, boolean dilate, boolean erode, boolean copy,
            boolean isRange, boolean isSmart, double min, double max) {
        // Voxel index is x + xDim*y + xDim*yDim*slice. For xDim=4, yDim=3, slice 2, point (1,1)
        // that is 1+4+24=29. A start point outside the current ROI returns null before anything is
        // recorded for undo.
        if ((roiBuffer.getCurrent(startPoint.x + xDim * startPoint.y + xDim * yDim * sliceNum)
                & MASKS[currentROI]) == 0) {
            return null;
        }

        boolean unite = false;

        // Copy and range only read the mask, so no undo snapshot is opened for them.
        if (!copy && (!isRange)) {
            willChangeROI(new ImageBounds(0, xDim - 2, 0, yDim - 2, sliceNum, sliceNum), unite,
                    sliceDirection);
        }

        EquivalentSetManager equivSetManager = new EquivalentSetManager(false);
        equivSetManager.addStartVal(0);

        int componentCtr = 0;
        int[] slice = xyBuffer;

        //INITIALIZE SLICE DATA
        for (int ctr = 0; ctr < xyBuffer.length; ctr++) {
            slice[ctr] = 0;
        }

        //SAVES PROCESSING POWER IN THE INNER LOOP
        int offsetROIZ = xDim * yDim * sliceNum;

        // Both loops stop before the last column and row. Those voxels keep label 0 from the
        // zeroing above, so they count as outside every component.
        for (int ctrY = 0; ctrY < yDim - 1; ctrY++) {
            int offsetROIY = xDim * ctrY;
            int offsetROIYMinusY = xDim * (ctrY - 1);

            for (int ctrX = 0; ctrX < xDim - 1; ctrX++) {
                int offsetROI = ctrX + offsetROIY;
                int offsetROIMinusX = (ctrX - 1) + offsetROIY;
                int offsetROIMinusY = ctrX + offsetROIYMinusY;

                slice[offsetROI] = 0;

                if ((roiBuffer.getCurrent(ctrX + xDim * ctrY + xDim * yDim * sliceNum)
                        & MASKS[currentROI]) != 0) {

                    // Four-connected labelling looks only at the left and upper neighbours, which
                    // are already labelled. When both are labelled, the left label wins and a
                    // differing upper label is recorded as equivalent.
                    if ((ctrX != 0) && (slice[offsetROIMinusX] != 0) && (ctrY != 0)
                            && (slice[offsetROIMinusY] != 0)) {

                        slice[offsetROI] = slice[offsetROIMinusX];

                        if (slice[offsetROIMinusX] != slice[offsetROIMinusY]) {
                            equivSetManager.addPair(slice[offsetROIMinusX], slice[offsetROIMinusY]);
                        }
                    } else if ((ctrX != 0) && (slice[offsetROIMinusX] != 0)) {
                        slice[offsetROI] = slice[offsetROIMinusX];

                        if ((ctrY != 0) && (slice[offsetROIMinusY] != 0)
                                && (slice[offsetROIMinusX] != slice[offsetROIMinusY])) {
                            equivSetManager.addPair(slice[offsetROIMinusX], slice[offsetROIMinusY]);
                        }
                    } else if ((ctrY != 0) && (slice[offsetROIMinusY] != 0)) {
                        slice[offsetROI] = slice[offsetROIMinusY];

                        if ((ctrX != 0) && (slice[offsetROIMinusX] != 0)
                                && (slice[offsetROIMinusX] != slice[offsetROIMinusY])) {
                            equivSetManager.addPair(slice[offsetROIMinusX], slice[offsetROIMinusY]);
                        }
                    } else {
                        // A voxel with no labelled left or upper neighbour starts a new label. The
                        // label is paired with itself so it forms a set even if nothing merges
                        // into it.
                        equivSetManager.incrementSetMap();

                        componentCtr++;

                        slice[offsetROI] = componentCtr;
                        equivSetManager.addPair(slice[offsetROI], slice[offsetROI]);
                    }
                }
            }
        }

        // The label buffer is indexed without the slice offset. The component holding this label,
        // with its equivalents, is the one acted on.
        int seed = slice[startPoint.x + xDim * startPoint.y];

        // Indexed directly by label, so slots 1..componentCtr are the components and slot 0 is the
        // unlabelled background.
        boolean[] contains = new boolean[componentCtr + 1];

        findConnectedLabels(contains, equivSetManager, seed);

        // The clipboard is prepared before the pass so the puts arrive in the same row-major order
        // as the slice.
        if (copy) {
            editClipboard.setCurrentUser((ROIClipboardUser) user);
            editClipboard.setCopyMask(MASKS[currentROI], roiBuffer.getMaximumColors());
            editClipboard.setDimensions(xDim, yDim, user.getBaseVolume().getXSize(),
                    user.getBaseVolume().getYSize());
            editClipboard.initializePutting();
            roiBuffer.rewind();

            editClipboard.setCopyType(0);
        }

        // Copy walks the full slice so the clipboard gets one value per voxel, matching
        // setDimensions. Edits stop one short, matching the undo region. For xDim=4, yDim=3 that
        // is 12 puts versus 6.
        int xLimit = (copy) ? xDim : xDim - 1;
        int yLimit = (copy) ? yDim : yDim - 1;

        // Minima start above any reachable coordinate and maxima at 0, so the first component
        // voxel sets both.
        int rangeXmin = xDim;
        int rangeXmax = 0;
        int rangeYmin = yDim;
        int rangeYmax = 0;

        VolumeData volData = new VolumeData(user);
        ImageBounds ib = null;

        for (int ctrY = 0; ctrY < yLimit; ctrY++) {
            int offsetROIY = xDim * ctrY;

            for (int ctrX = 0; ctrX < xLimit; ctrX++) {
                int offsetROI = ctrX + offsetROIY;
                int offsetROIByteArray = offsetROI + offsetROIZ;
                long oldMaskData = this.roiBuffer.getCurrent(offsetROIByteArray);

                if ((!copy) && (!isRange)) {
                    // The undo record is taken before this voxel can change, in row-major order
                    // over the same (xDim-1) by (yDim-1) region announced to willChangeROI. The
                    // edit loop limits and those bounds must stay in step.
                    undoClipboard.put(oldMaskData);
                }

                // Exactly one action is applied per call. The checks run in this order, so dilate
                // takes precedence over erode, and both over copy, range and keep/remove.
                if (dilate && isSmart) {
                    double current;
                    current = volData.getValue(ctrX, ctrY, sliceNum);

                    // Neighbours are tested by their labels from the labelling pass, not by the
                    // mask being rewritten. A voxel added earlier in this pass therefore does not
                    // let its own neighbours grow, so each call adds at most a one-voxel ring.
                    if (!contains[slice[offsetROI]]) {
                        if ((ctrX > 0) && (contains[slice[offsetROI - 1]]) && (current >= min)
                                && (current <= max)) {
                            // OR sets only the current ROI's bits and leaves the other ROIs
                            // sharing this mask word untouched.
                            roiBuffer.putCurrent(offsetROIByteArray,
                                    oldMaskData | MASKS[currentROI]);

                        } else if ((ctrX < xDim - 1) && (contains[slice[offsetROI + 1]])
                                && (current >= min) && (current <= max)) {
                            roiBuffer.putCurrent(offsetROIByteArray,
                                    oldMaskData | MASKS[currentROI]);

                        } else if ((ctrY > 0) && (contains[slice[offsetROI - xDim]])
                                && (current >= min) && (current <= max)) {
                            roiBuffer.putCurrent(offsetROIByteArray,
                                    oldMaskData | MASKS[currentROI]);

                        } else if ((ctrY < yDim - 1) && (contains[slice[offsetROI + xDim]])
                                && (current >= min) && (current <= max)) {
                            roiBuffer.putCurrent(offsetROIByteArray,
                                    oldMaskData | MASKS[currentROI]);
                        }
                    }
                } else if (dilate) {
                    if (!contains[slice[offsetROI]]) {
                        if ((ctrX > 0) && (contains[slice[offsetROI - 1]])) {
                            roiBuffer.putCurrent(offsetROIByteArray,
                                    oldMaskData | MASKS[currentROI]);

                        } else if ((ctrX < xDim - 1) && (contains[slice[offsetROI + 1]])) {
                            roiBuffer.putCurrent(offsetROIByteArray,
                                    oldMaskData | MASKS[currentROI]);

                        } else if ((ctrY > 0) && (contains[slice[offsetROI - xDim]])) {
                            roiBuffer.putCurrent(offsetROIByteArray,
                                    oldMaskData | MASKS[currentROI]);

                        } else if ((ctrY < yDim - 1) && (contains[slice[offsetROI + xDim]])) {
                            roiBuffer.putCurrent(offsetROIByteArray,
                                    oldMaskData | MASKS[currentROI]);
                        }
                    }
                } else if (erode && isSmart) {
                    double current;
                    current = volData.getValue(ctrX, ctrY, sliceNum);

                    if (contains[slice[offsetROI]]) {
                        // A component voxel in the first column or row is treated as lying on the
                        // border. In smart mode it is removed only when its intensity is at or
                        // beyond min or max. A value exactly equal to min or max can therefore be
                        // both added by smart dilation and removed here.
                        if (((ctrX == 0) || (ctrY == 0))
                                && ((current <= min) || (current >= max))) {
                            roiBuffer.putCurrent(offsetROIByteArray,
                                    oldMaskData & ~MASKS[currentROI]);
                        } else if ((ctrX > 0) && (!contains[slice[offsetROI - 1]])
                                && ((current <= min) || (current >= max))) {
                            roiBuffer.putCurrent(offsetROIByteArray,
                                    oldMaskData & ~MASKS[currentROI]);

                        } else if ((ctrX < xDim - 1) && (!contains[slice[offsetROI + 1]])
                                && ((current <= min) || (current >= max))) {
                            roiBuffer.putCurrent(offsetROIByteArray,
                                    oldMaskData & ~MASKS[currentROI]);

                        } else if ((ctrY > 0) && (!contains[slice[offsetROI - xDim]])
                                && ((current <= min) || (current >= max))) {
                            roiBuffer.putCurrent(offsetROIByteArray,
                                    oldMaskData & ~MASKS[currentROI]);

                        } else if ((ctrY < yDim - 1) && (!contains[slice[offsetROI + xDim]])
                                && ((current <= min) || (current >= max))) {
                            roiBuffer.putCurrent(offsetROIByteArray,
                                    oldMaskData & ~MASKS[currentROI]);
                        }
                    }
                } else if (erode) {
                    if (contains[slice[offsetROI]]) {
                        if ((ctrX == 0) || (ctrY == 0)) {
                            roiBuffer.putCurrent(offsetROIByteArray,
                                    oldMaskData & ~MASKS[currentROI]);
                        } else if ((ctrX > 0) && (!contains[slice[offsetROI - 1]])) {
                            roiBuffer.putCurrent(offsetROIByteArray,
                                    oldMaskData & ~MASKS[currentROI]);

                        } else if ((ctrX < xDim - 1) && (!contains[slice[offsetROI + 1]])) {
                            roiBuffer.putCurrent(offsetROIByteArray,
                                    oldMaskData & ~MASKS[currentROI]);

                        } else if ((ctrY > 0) && (!contains[slice[offsetROI - xDim]])) {
                            roiBuffer.putCurrent(offsetROIByteArray,
                                    oldMaskData & ~MASKS[currentROI]);

                        } else if ((ctrY < yDim - 1) && (!contains[slice[offsetROI + xDim]])) {
                            roiBuffer.putCurrent(offsetROIByteArray,
                                    oldMaskData & ~MASKS[currentROI]);
                        }
                    }
                } else if (copy) {
                    // Component voxels carry their whole mask word; every other voxel is stored as
                    // 0, so the copied slice keeps its shape.
                    if (contains[slice[offsetROI]]) {
                        editClipboard.put(oldMaskData);
                    } else {
                        editClipboard.put(0L);
                    }
                } else if (isRange) {
                    if (contains[slice[offsetROI]]) {
                        if (ctrX < rangeXmin) {
                            rangeXmin = ctrX;
                        }
                        if (ctrX > rangeXmax) {
                            rangeXmax = ctrX;
                        }
                        if (ctrY < rangeYmin) {
                            rangeYmin = ctrY;
                        }
                        if (ctrY > rangeYmax) {
                            rangeYmax = ctrY;
                        }
                    }
                } else if (!removeThis && !contains[slice[offsetROI]]) {
                    // AND with the inverted mask clears just the current ROI's bits.
                    roiBuffer.putCurrent(offsetROIByteArray, oldMaskData & ~MASKS[currentROI]);
                } else if (removeThis && contains[slice[offsetROI]]) {
                    roiBuffer.putCurrent(offsetROIByteArray, oldMaskData & ~MASKS[currentROI]);
                }
            }
        }

        // The history label follows the same precedence as the loop; copy only closes the
        // clipboard and leaves the ROI unchanged.
        if (copy) {
            editClipboard.finishPutting();
        } else {
            if (dilate) {
                finishedChangingROI("dilated", MASKS[currentROI], -1);
            } else if (erode) {
                finishedChangingROI("eroded", MASKS[currentROI], -1);
            } else if (removeThis) {
                finishedChangingROI("removed", MASKS[currentROI], -1);
            } else {
                finishedChangingROI("preserved", MASKS[currentROI], -1);
            }

            updateUsedROIs(roiBuffer.getSelected());
        }

        if (isRange) {
            ib = new ImageBounds(rangeXmin, rangeXmax, rangeYmin, rangeYmax, sliceNum, sliceNum);
        }

        // Null unless isRange was requested.
        return ib;
    }

    // Same as the axial variant, but on a coronal slice (x by z at a fixed y).
    private ImageBounds selectedComponentAction2DCoronal(Point startPoint, int sliceDirection,
            int sliceNum, boolean removeThis, boolean dilate, boolean erode, boolean copy,
            boolean isRange, boolean isSmart, double min, double max) {
        // Here startPoint.y is the z coordinate. For xDim=4, yDim=3, slice y=2, point (1,1):
        // 1+8+12=21.
        if ((roiBuffer.getCurrent(startPoint.x + xDim * sliceNum + xDim * yDim * startPoint.y)
                & MASKS[currentROI]) == 0) {
            return null;
        }

        boolean unite = false;

        if (!copy && (!isRange)) {
            willChangeROI(new ImageBounds(0, xDim - 2, sliceNum, sliceNum, 0, zDim - 2), unite,
                    sliceDirection);
        }

        EquivalentSetManager equivSetManager = new EquivalentSetManager(false);
        equivSetManager.addStartVal(0);

        int componentCtr = 0;
        // Label buffer rows run along z: index x + xDim*z.
        int[] slice = xzBuffer;

        //INITIALIZE SLICE DATA
        for (int ctr = 0; ctr < xzBuffer.length; ctr++) {
            slice[ctr] = 0;
        }

        //SAVES PROCESSING POWER IN THE INNER LOOP
        int offsetROIY = sliceNum * xDim;

        // As in the axial case, the last z row and last x column are left unlabelled.
        for (int ctrZ = 0; ctrZ < zDim - 1; ctrZ++) {
            int offsetROIZ = ctrZ * xDim;
            int offsetROIZMinusZ = (ctrZ - 1) * xDim;

            for (int ctrX = 0; ctrX < xDim - 1; ctrX++) {
                int offsetROI = ctrX + offsetROIZ;
                int offsetROIMinusX = (ctrX - 1) + offsetROIZ;
                int offsetROIMinusZ = ctrX + offsetROIZMinusZ;

                slice[offsetROI] = 0;

                // Reads the voxel at (ctrX, sliceNum, ctrZ) of the volume while labelling position
                // ctrX + xDim*ctrZ in the slice.
                if ((roiBuffer.getCurrent(ctrX + xDim * sliceNum + xDim * yDim * ctrZ)
                        & MASKS[currentROI]) != 0) {
                    if ((ctrX != 0) && (slice[offsetROIMinusX] != 0) && (ctrZ != 0)
                            && (slice[offsetROIMinusZ] != 0)) {
                        slice[offsetROI] = slice[offsetROIMinusX];

                        if (slice[offsetROIMinusX] != slice[offsetROIMinusZ]) {
                            equivSetManager.addPair(slice[offsetROIMinusX], slice[offsetROIMinusZ]);
                        }
                    } else if ((ctrX != 0) && (slice[offsetROIMinusX] != 0)) {
                        slice[offsetROI] = slice[offsetROIMinusX];

                        if ((ctrZ != 0) && (slice[offsetROIMinusZ] != 0)
                                && (slice[offsetROIMinusX] != slice[offsetROIMinusZ])) {
                            equivSetManager.addPair(slice[offsetROIMinusX], slice[offsetROIMinusZ]);
                        }
                    } else if ((ctrZ != 0) && (slice[offsetROIMinusZ] != 0)) {
                        slice[offsetROI] = slice[offsetROIMinusZ];

                        if ((ctrX != 0) && (slice[offsetROIMinusX] != 0)
                                && (slice[offsetROIMinusX] != slice[offsetROIMinusZ])) {
                            equivSetManager.addPair(slice[offsetROIMinusX], slice[offsetROIMinusZ]);
                        }
                    } else {
                        equivSetManager.incrementSetMap();

                        componentCtr++;

                        slice[offsetROI] = componentCtr;
                        equivSetManager.addPair(slice[offsetROI], slice[offsetROI]);
                    }
                }
            }
        }

        // Uses the x + xDim*z slice index. For the point (1,1) with xDim=4 that is 5.
        int seed = slice[startPoint.x + xDim * startPoint.y];

        boolean[] contains = new boolean[componentCtr + 1];

        findConnectedLabels(contains, equivSetManager, seed);

        if (copy) {
            editClipboard.setCurrentUser((ROIClipboardUser) user);
            editClipboard.setCopyMask(MASKS[currentROI], roiBuffer.getMaximumColors());
            // Clipboard rows are z rows here, sized from the base volume's z extent.
            editClipboard.setDimensions(xDim, zDim, user.getBaseVolume().getXSize(),
                    user.getBaseVolume().getZSize());
            editClipboard.initializePutting();
            roiBuffer.rewind();

            editClipboard.setCopyType(0);
        }

        // Full slice for copy, one short in x and z for edits, matching the region passed to
        // willChangeROI.
        int xLimit = (copy) ? xDim : xDim - 1;
        int zLimit = (copy) ? zDim : zDim - 1;

        int rangeXmin = xDim;
        int rangeXmax = 0;
        int rangeZmin = zDim;
        int rangeZmax = 0;

        VolumeData volData = new VolumeData(user);
        ImageBounds ib = null;

        for (int ctrZ = 0; ctrZ < zLimit; ctrZ++) {
            int offsetROIZ = xDim * ctrZ;
            int offsetROIByteArrayZ = xDim * yDim * ctrZ;

            for (int ctrX = 0; ctrX < xLimit; ctrX++) {
                int offsetROI = ctrX + offsetROIZ;
                // Volume index combines column, the fixed y offset and the z plane. For x=1, y=2,
                // z=1 with xDim=4, yDim=3 that is 1+8+12=21.
                int offsetROIByteArray = ctrX + offsetROIY + offsetROIByteArrayZ;
                long oldMaskData = this.roiBuffer.getCurrent(offsetROIByteArray);

                if ((!copy) && (!isRange)) {
                    undoClipboard.put(oldMaskData);
                }

                if (dilate && isSmart) {
                    double current;
                    // Intensity is sampled at the same volume voxel being edited, with the fixed
                    // slice as y.
                    current = volData.getValue(ctrX, sliceNum, ctrZ);

                    if (!contains[slice[offsetROI]]) {
                        if ((ctrX > 0) && (contains[slice[offsetROI - 1]]) && (current >= min)
                                && (current <= max)) {
                            roiBuffer.putCurrent(offsetROIByteArray,
                                    oldMaskData | MASKS[currentROI]);

                        } else if ((ctrX < xDim - 1) && (contains[slice[offsetROI + 1]])
                                && (current >= min) && (current <= max)) {
                            roiBuffer.putCurrent(offsetROIByteArray,
                                    oldMaskData | MASKS[currentROI]);

                        } else if ((ctrZ > 0) && (contains[slice[offsetROI - xDim]])
                                && (current >= min) && (current <= max)) {
                            roiBuffer.putCurrent(offsetROIByteArray,
                                    oldMaskData | MASKS[currentROI]);

                        } else if ((ctrZ < zDim - 1) && (contains[slice[offsetROI + xDim]])
                                && (current >= min) && (current <= max)) {
                            roiBuffer.putCurrent(offsetROIByteArray,
                                    oldMaskData | MASKS[currentROI]);
                        }
                    }
                } else if (dilate) {
                    if (!contains[slice[offsetROI]]) {
                        if ((ctrX > 0) && (contains[slice[offsetROI - 1]])) {
                            roiBuffer.putCurrent(offsetROIByteArray,
                                    oldMaskData | MASKS[currentROI]);

                        } else if ((ctrX < xDim - 1) && (contains[slice[offsetROI + 1]])) {
                            roiBuffer.putCurrent(offsetROIByteArray,
                                    oldMaskData | MASKS[currentROI]);

                        } else if ((ctrZ > 0) && (contains[slice[offsetROI - xDim]])) {
                            roiBuffer.putCurrent(offsetROIByteArray,
                                    oldMaskData | MASKS[currentROI]);

                        } else if ((ctrZ < zDim - 1) && (contains[slice[offsetROI + xDim]])) {
                            roiBuffer.putCurrent(offsetROIByteArray,
                                    oldMaskData | MASKS[currentROI]);
                        }
                    }
                } else if (erode && isSmart) {
                    double current;
                    current = volData.getValue(ctrX, sliceNum, ctrZ);

                    if (contains[slice[offsetROI]]) {
                        if (((ctrX == 0) || (ctrZ == 0))
                                && ((current <= min) || (current >= max))) {
                            roiBuffer.putCurrent(offsetROIByteArray,
                                    oldMaskData & ~MASKS[currentROI]);
                        } else if ((ctrX > 0) && (!contains[slice[offsetROI - 1]])
                                && ((current <= min) || (current >= max))) {
                            roiBuffer.putCurrent(offsetROIByteArray,
                                    oldMaskData & ~MASKS[currentROI]);

                        } else if ((ctrX < xDim - 1) && (!contains[slice[offsetROI + 1]])
                                && ((current <= min) || (current >= max))) {
                            roiBuffer.putCurrent(offsetROIByteArray,
                                    oldMaskData & ~MASKS[currentROI]);

                        } else if ((ctrZ > 0) && (!contains[slice[offsetROI - xDim]])
                                && ((current <= min) || (current >= max))) {
                            roiBuffer.putCurrent(offsetROIByteArray,
                                    oldMaskData & ~MASKS[currentROI]);

                        } else if ((ctrZ < zDim - 1) && (!contains[slice[offsetROI + xDim]])
                                && ((current <= min) || (current >= max))) {
                            roiBuffer.putCurrent(offsetROIByteArray,
                                    oldMaskData & ~MASKS[currentROI]);
                        }
                    }
                } else if (erode) {
                    if (contains[slice[offsetROI]]) {
                        if ((ctrX == 0) || (ctrZ == 0)) {
                            roiBuffer.putCurrent(offsetROIByteArray,
                                    oldMaskData & ~MASKS[currentROI]);
                        } else if ((ctrX > 0) && (!contains[slice[offsetROI - 1]])) {
                            roiBuffer.putCurrent(offsetROIByteArray,
                                    oldMaskData & ~MASKS[currentROI]);

                        } else if ((ctrX < xDim - 1) && (!contains[slice[offsetROI + 1]])) {
                            roiBuffer.putCurrent(offsetROIByteArray,
                                    oldMaskData & ~MASKS[currentROI]);

                        } else if ((ctrZ > 0) && (!contains[slice[offsetROI - xDim]])) {
                            roiBuffer.putCurrent(offsetROIByteArray,
                                    oldMaskData & ~MASKS[currentROI]);

                        } else if ((ctrZ < zDim - 1) && (!contains[slice[offsetROI + xDim]])) {
                            roiBuffer.putCurrent(offsetROIByteArray,
                                    oldMaskData & ~MASKS[currentROI]);
                        }
                    }
                } else if (copy) {
                    if (contains[slice[offsetROI]]) {
                        editClipboard.put(oldMaskData);
                    } else {
                        editClipboard.put(0L);
                    }
                } else if (isRange) {
                    if (contains[slice[offsetROI]]) {
                        if (ctrX < rangeXmin) {
                            rangeXmin = ctrX;
                        }
                        if (ctrX > rangeXmax) {
                            rangeXmax = ctrX;
                        }
                        if (ctrZ < rangeZmin) {
                            rangeZmin = ctrZ;
                        }
                        if (ctrZ > rangeZmax) {
                            rangeZmax = ctrZ;
                        }
                    }
                } else if (!removeThis && !contains[slice[offsetROI]]) {
                    roiBuffer.putCurrent(offsetROIByteArray, oldMaskData & ~MASKS[currentROI]);
                } else if (removeThis && contains[slice[offsetROI]]) {
                    roiBuffer.putCurrent(offsetROIByteArray, oldMaskData & ~MASKS[currentROI]);
                }
            }
        }

        if (copy) {
            editClipboard.finishPutting();
        } else {
            if (dilate) {
                finishedChangingROI("dilated", MASKS[currentROI], -1);
            } else if (erode) {
                finishedChangingROI("eroded", MASKS[currentROI], -1);
            } else if (removeThis) {
                finishedChangingROI("removed", MASKS[currentROI], -1);
            } else {
                finishedChangingROI("preserved", MASKS[currentROI], -1);
            }

            updateUsedROIs(roiBuffer.getSelected());
        }

        if (isRange) {
            // Bounds span y only at the fixed slice; x and z come from the scan.
            ib = new ImageBounds(rangeXmin, rangeXmax, sliceNum, sliceNum, rangeZmin, rangeZmax);
        }

        return ib;
    }

}
