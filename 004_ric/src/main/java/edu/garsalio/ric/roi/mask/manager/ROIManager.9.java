package edu.garsalio.ric.roi.mask.manager;

import edu.garsalio.ric.mango.ProgressMeter;
import edu.garsalio.ric.roi.ColorManager;
import edu.garsalio.ric.roi.ROIMaskManager;
import edu.garsalio.ric.roi.mask.buffers.AbstractROIBuffer;
import edu.garsalio.ric.roi.mask.clipboard.ROIClipboard;
import edu.garsalio.ric.volume.ImageBounds;
import edu.garsalio.ric.volume.LabelManager;

/**
 * Each voxel's long holds one bit per color, and MASKS selects the bit for a given color.
 */
public class ROIManager implements ROIMaskManager, ColorManager, LabelManager {
    private AbstractROIBuffer roiBuffer;
    private final ROIUser user;
    private final ROIClipboard undoClipboard;
    private final int xDim;
    private final int yDim;
    private final int zDim;

    /**
     * MASKS[i] is the bit for color i; every loop indexes it below roiBuffer.getMaximumColors().
     */
    private static final long[] MASKS = AbstractROIBuffer.getMasks();

    
    /**
     * Erodes the colors whose bits are set in mask within one slice, using a diamond kernel of
     * Manhattan radius kernel/2 in the slice plane. It runs in two passes so that voxels cleared
     * early do not change the neighbor tests for later voxels.
     */
    private void doErode2D(int sliceNum, int sliceDirection, int kernel, boolean doClipboard, long mask) {
        // Each axis spans 0 to dim-2, so xDim 256 gives 0..254. The axis normal to the slice is
        // then pinned to sliceNum.
        ImageBounds bounds = new ImageBounds(0, xDim-2, 0, yDim-2, 0, zDim-2);
        if (sliceDirection == 0) {
            bounds.setRangeZ(sliceNum, sliceNum);
        } else if (sliceDirection == 1) {
            bounds.setRangeY(sliceNum, sliceNum);
        } else if (sliceDirection == 2) {
            bounds.setRangeX(sliceNum, sliceNum);
        }
        // Announced before the first write; the last argument is the inverse of doClipboard, as in
        // finishedChangingROI.
        willChangeROI(bounds, isUsing4dROI(), sliceDirection, !doClipboard);

        boolean showProgressSeries = isUsing4dROI();
        ProgressMeter pb = null;
        // The meter exists only for 4D ROIs, and pb stays null otherwise. Every later use of pb
        // checks the same flag.
        if (showProgressSeries) {
            pb = user.makeProgressMeter();
            pb.setDescription("Eroding");
            pb.start(0, 0, bounds.getMaxT());
        }

        // Kernel 3 gives kernelHalf 1, a plus-shaped neighborhood of 5 voxels. Kernel 5 gives 2, a
        // diamond of 13 voxels. Kernel 1 tests only the voxel itself.
        int kernelHalf = kernel / 2;
        if (sliceDirection == 0) {
            for (int ctrT=bounds.getMinT(); ctrT<=bounds.getMaxT(); ctrT++) {
                if (showProgressSeries) pb.setValue(ctrT);
                // A 3D ROI keeps a single time point, so every frame reads and writes t = 0.
                int roiT = isUsing4dROI() ? ctrT : 0;
                // Marks for this frame: bit i set means color i is removed from that voxel. The
                // buffer is reset per frame so marks do not carry over.
                int[] slice = getResetSliceBuffer(sliceDirection);

                for (int ctrY=bounds.getMinY(); ctrY<=bounds.getMaxY(); ctrY++) {
                    for (int ctrX=bounds.getMinX(); ctrX<=bounds.getMaxX(); ctrX++) {
                        // For xDim 4, yDim 3, x 1, y 2 and slice 5: 1 + 4*(2 + 3*5) = 69.
                        int offsetROI = ctrX + xDim*(ctrY + yDim*sliceNum);
                        long oldMaskData = roiBuffer.get(offsetROI, roiT);
                        // Old values go to the undo clipboard in scan order, once per voxel, only
                        // during the marking pass.
                        if (doClipboard) undoClipboard.put(oldMaskData);
                        for (int ctr=0; ctr<roiBuffer.getMaximumColors(); ctr++) {
                            // Only colors that are both selected by mask and present in this voxel
                            // are tested.
                            if ((mask & MASKS[ctr])!=0 && (oldMaskData & MASKS[ctr])!=0) {
                                for (int ctrSliceY = -1*kernelHalf; ctrSliceY<=kernelHalf; ctrSliceY++) {
                                    for (int ctrSliceX = -1*kernelHalf; ctrSliceX<=kernelHalf; ctrSliceX++) {
                                        if ((Math.abs(ctrSliceY) + Math.abs(ctrSliceX)) <= kernelHalf) {
                                            // A neighbor on the edge of the bounds always marks
                                            // the voxel, so the region also erodes from the
                                            // borders. Otherwise, an in-bounds neighbor that lacks
                                            // this color marks it, and neighbors outside the
                                            // bounds are ignored. Reads come from roiBuffer, which
                                            // this pass never writes.
                                            if (ctrX+ctrSliceX==0
                                             || ctrX+ctrSliceX==bounds.getMaxX()
                                             || ctrY+ctrSliceY==0
                                             || ctrY+ctrSliceY==bounds.getMaxY())
                                            {
                                                slice[ctrX + ctrY*xDim] |= MASKS[ctr];
                                            } else if (ctrX+ctrSliceX>=0
                                                    && ctrX+ctrSliceX<=bounds.getMaxX()
                                                    && ctrY+ctrSliceY>=0
                                                    && ctrY+ctrSliceY<=bounds.getMaxY()
                                                    && (roiBuffer.get(ctrX+ctrSliceX + xDim*(ctrY+ctrSliceY) + xDim*yDim*sliceNum, roiT) & MASKS[ctr]) == 0) {
                                                slice[ctrX + ctrY*xDim] |= MASKS[ctr];
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // Second pass: applies the marks collected above to roiBuffer.
                for (int ctrY=bounds.getMinY(); ctrY<=bounds.getMaxY(); ctrY++) {
                    for (int ctrX=bounds.getMinX(); ctrX<=bounds.getMaxX(); ctrX++) {
                        // Starts with every bit set and clears the selected colors that were
                        // marked. ANDing then leaves every other color unchanged. For example,
                        // mask 0b011 with marks 0b001 gives newMask ...11110.
                        long newMask = -1;
                        for (int ctrR=0; ctrR<roiBuffer.getMaximumColors(); ctrR++) {
                            if ((mask & MASKS[ctrR])!=0 && (slice[ctrY * xDim + ctrX] & MASKS[ctrR])!=0) {
                                newMask &= ~MASKS[ctrR];
                            }
                        }

                        int offsetROI = ctrX + xDim*(ctrY + yDim*sliceNum);
                        long oldMaskData = roiBuffer.get(offsetROI, roiT);
                        roiBuffer.put(offsetROI, roiT, oldMaskData & newMask);
                    }
                }
            }
        } else if (sliceDirection == 1) {
            // Same steps with the slice normal to Y; the plane is indexed x + z*xDim.
            for (int ctrT=bounds.getMinT(); ctrT<=bounds.getMaxT(); ctrT++) {
                if (showProgressSeries) pb.setValue(ctrT);
                int roiT = isUsing4dROI() ? ctrT : 0;
                int[] slice = getResetSliceBuffer(sliceDirection);

                for (int ctrZ=bounds.getMinZ(); ctrZ<=bounds.getMaxZ(); ctrZ++) {
                    for (int ctrX=bounds.getMinX(); ctrX<=bounds.getMaxX(); ctrX++) {
                        int offsetROI = ctrX + xDim*(sliceNum + yDim*ctrZ);
                        long oldMaskData = roiBuffer.get(offsetROI, roiT);
                        if (doClipboard) undoClipboard.put(oldMaskData);
                        for (int ctr=0; ctr<roiBuffer.getMaximumColors(); ctr++) {
                            if ((mask & MASKS[ctr])!=0 && (oldMaskData & MASKS[ctr])!=0) {
                                for (int ctrSliceZ = -1*kernelHalf; ctrSliceZ<=kernelHalf; ctrSliceZ++) {
                                    for (int ctrSliceX = -1*kernelHalf; ctrSliceX<=kernelHalf; ctrSliceX++) {
                                        if ((Math.abs(ctrSliceZ) + Math.abs(ctrSliceX)) <= kernelHalf) {
                                            if (ctrX+ctrSliceX==0
                                             || ctrX+ctrSliceX==bounds.getMaxX()
                                             || ctrZ+ctrSliceZ==0
                                             || ctrZ+ctrSliceZ==bounds.getMaxZ())
                                            {
                                                slice[ctrX + ctrZ*xDim] |= MASKS[ctr];
                                            } else if (ctrX+ctrSliceX>=0
                                                    && ctrX+ctrSliceX<=bounds.getMaxX()
                                                    && ctrZ+ctrSliceZ>=0
                                                    && ctrZ+ctrSliceZ<=bounds.getMaxZ()
                                                    && (roiBuffer.get(ctrX+ctrSliceX + xDim*sliceNum + xDim*yDim*(ctrZ+ctrSliceZ), roiT) & MASKS[ctr]) == 0) {
                                                slice[ctrX + ctrZ*xDim] |= MASKS[ctr];
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                for (int ctrZ=bounds.getMinZ(); ctrZ<=bounds.getMaxZ(); ctrZ++) {
                    for (int ctrX=bounds.getMinX(); ctrX<=bounds.getMaxX(); ctrX++) {
                        long newMask = -1;
                        for (int ctrR=0; ctrR<roiBuffer.getMaximumColors(); ctrR++) {
                            if ((mask & MASKS[ctrR])!=0 && (slice[ctrZ * xDim + ctrX] & MASKS[ctrR])!=0) {
                                newMask &= ~MASKS[ctrR];
                            }
                        }

                        int offsetROI = ctrX + xDim*(sliceNum + yDim*ctrZ);
                        long oldMaskData = roiBuffer.get(offsetROI, roiT);
                        roiBuffer.put(offsetROI, roiT, oldMaskData & newMask);
                    }
                }
            }
        } else if (sliceDirection == 2) {
            // Same steps with the slice normal to X; the plane is indexed y + z*yDim, so the row
            // stride is yDim.
            for (int ctrT=bounds.getMinT(); ctrT<=bounds.getMaxT(); ctrT++) {
                if (showProgressSeries) pb.setValue(ctrT);
                int roiT = isUsing4dROI() ? ctrT : 0;
                int[] slice = getResetSliceBuffer(sliceDirection);

                for (int ctrZ=bounds.getMinZ(); ctrZ<=bounds.getMaxZ(); ctrZ++) {
                    for (int ctrY=bounds.getMinY(); ctrY<=bounds.getMaxY(); ctrY++) {
                        int offsetROI = sliceNum + xDim*(ctrY + yDim*ctrZ);
                        long oldMaskData = roiBuffer.get(offsetROI, roiT);
                        if (doClipboard) undoClipboard.put(oldMaskData);
                        for (int ctr=0; ctr<roiBuffer.getMaximumColors(); ctr++) {
                            if ((mask & MASKS[ctr])!=0 && (oldMaskData & MASKS[ctr])!=0) {
                                for (int ctrSliceZ = -1*kernelHalf; ctrSliceZ<=kernelHalf; ctrSliceZ++) {
                                    for (int ctrSliceY = -1*kernelHalf; ctrSliceY<=kernelHalf; ctrSliceY++) {
                                        if ((Math.abs(ctrSliceZ) + Math.abs(ctrSliceY)) <= kernelHalf) {
                                            if (ctrY+ctrSliceY==0
                                             || ctrY+ctrSliceY==bounds.getMaxY()
                                             || ctrZ+ctrSliceZ==0
                                             || ctrZ+ctrSliceZ==bounds.getMaxZ())
                                            {
                                                slice[ctrY + ctrZ*yDim] |= MASKS[ctr];
                                            } else if (ctrY+ctrSliceY>=0
                                                    && ctrY+ctrSliceY<=bounds.getMaxY()
                                                    && ctrZ+ctrSliceZ>=0
                                                    && ctrZ+ctrSliceZ<=bounds.getMaxZ()
                                                    && (roiBuffer.get(sliceNum + xDim*(ctrY+ctrSliceY) + xDim*yDim*(ctrZ+ctrSliceZ), roiT) & MASKS[ctr]) == 0) {
                                                slice[ctrY + ctrZ*yDim] |= MASKS[ctr];
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                for (int ctrZ=bounds.getMinZ(); ctrZ<=bounds.getMaxZ(); ctrZ++) {
                    for (int ctrY=bounds.getMinY(); ctrY<=bounds.getMaxY(); ctrY++) {
                        long newMask = -1;
                        for (int ctrR=0; ctrR<roiBuffer.getMaximumColors(); ctrR++) {
                            if ((mask & MASKS[ctrR])!=0 && (slice[ctrZ * yDim + ctrY] & MASKS[ctrR])!=0) {
                                newMask &= ~MASKS[ctrR];
                            }
                        }

                        int offsetROI = sliceNum + xDim*(ctrY + yDim*ctrZ);
                        long oldMaskData = roiBuffer.get(offsetROI, roiT);
                        roiBuffer.put(offsetROI, roiT, oldMaskData & newMask);
                    }
                }
            }
        }
        updateUsedROIs(roiBuffer.getSelected());
        finishedChangingROI("eroded", !doClipboard, mask, -1);
        // Drives the meter to its end once all frames are written.
        if (showProgressSeries) pb.setValue(pb.getMax());
    }
    
    /**
     * Same erosion with the diamond extending through x, y and z. Marks go into the buffer's copy
     * array instead of a slice array.
     */
    private void doErode3D(int kernel, boolean doClipboard, long mask) {
        ImageBounds bounds = new ImageBounds(0, xDim-2, 0, yDim-2, 0, zDim-2);
        willChangeROI(bounds, isUsing4dROI(), 0, !doClipboard);

        // The copy array holds one long per voxel of a single volume (xDim*yDim*zDim entries) and
        // is reused for every frame.
        roiBuffer.makeCopyBuffer(xDim * yDim * zDim);
        
        boolean showProgressSeries = isUsing4dROI();
        // Progress is reported per slice only for non-4D ROIs that need a meter. 4D ROIs report
        // per frame, never both.
        boolean showProgress = !showProgressSeries && needsProgressMeter();
        ProgressMeter pb = null;
        if (showProgress) {
            pb = user.makeProgressMeter();
            pb.setDescription("Eroding");
            pb.start(0, 0, zDim);
        } else if (showProgressSeries) {
            pb = user.makeProgressMeter();
            pb.setDescription("Eroding");
            pb.start(0, 0, bounds.getMaxT());
        }

        int kernelHalf = kernel / 2;
        for (int ctrT=bounds.getMinT(); ctrT<=bounds.getMaxT(); ctrT++) {
            if (showProgressSeries) pb.setValue(ctrT);
            int roiT = isUsing4dROI() ? ctrT : 0;
            // Cleared per frame so that marks from an earlier frame are not applied again.
            roiBuffer.clearCopyBuffer();

            for (int ctrZ=bounds.getMinZ(); ctrZ<=bounds.getMaxZ(); ctrZ++) {
                if (showProgress) pb.setValue(ctrZ);
                for (int ctrY=bounds.getMinY(); ctrY<=bounds.getMaxY(); ctrY++) {
                    for (int ctrX=bounds.getMinX(); ctrX<=bounds.getMaxX(); ctrX++) {
                        int offsetROI = ctrX + xDim*(ctrY + yDim*ctrZ);
                        long oldMaskData = roiBuffer.get(offsetROI, roiT);
                        if (doClipboard) undoClipboard.put(oldMaskData);
                        for (int ctr=0; ctr<roiBuffer.getMaximumColors(); ctr++) {
                            if ((mask & MASKS[ctr])!=0 && (oldMaskData & MASKS[ctr])!=0) {
                                // once the voxel is marked for erosion, the rest of the kernel is skipped
                                kernelLoop:
                                for (int ctrSliceZ = -1*kernelHalf; ctrSliceZ<=kernelHalf; ctrSliceZ++) {
                                    // This may be negative or past the volume for edge voxels. It
                                    // is only used in the in-range branch below.
                                    int kOffsetZ = (ctrZ + ctrSliceZ) * xDim*yDim;
                                    for (int ctrSliceY = -1*kernelHalf; ctrSliceY<=kernelHalf; ctrSliceY++) {
                                        int kOffsetY = (ctrY + ctrSliceY) * xDim;
                                        for (int ctrSliceX = -1*kernelHalf; ctrSliceX<=kernelHalf; ctrSliceX++) {
                                            if (Math.abs(ctrSliceX) + Math.abs(ctrSliceY) + Math.abs(ctrSliceZ) <= kernelHalf) {
                                                if (ctrX + ctrSliceX == 0 || ctrX + ctrSliceX == bounds.getMaxX()
                                                        || ctrY + ctrSliceY == 0 || ctrY + ctrSliceY == bounds.getMaxY()
                                                        || ctrZ + ctrSliceZ == 0 || ctrZ + ctrSliceZ == bounds.getMaxZ()) {
                                                    
                                                    // A border neighbor marks the voxel, as in the 2D
                                                    // case. Further kernel cells cannot add anything for
                                                    // this color.
                                                    roiBuffer.putCopy(offsetROI, roiBuffer.getCopy(offsetROI) | MASKS[ctr]);
                                                    break kernelLoop;

                                                } else if (ctrX+ctrSliceX >= 0
                                                        && ctrX+ctrSliceX <= bounds.getMaxX()
                                                        && ctrY+ctrSliceY >= 0
                                                        && ctrY+ctrSliceY <= bounds.getMaxY()
                                                        && ctrZ+ctrSliceZ >= 0
                                                        && ctrZ+ctrSliceZ <= bounds.getMaxZ()) {
                                                    
                                                    int kOffset = ctrX+ctrSliceX + kOffsetY + kOffsetZ;
                                                    // Tests the unwritten roiBuffer, so the result does
                                                    // not depend on scan order.
                                                    if ((roiBuffer.get(kOffset, roiT) & MASKS[ctr]) == 0) {
                                                        roiBuffer.putCopy(offsetROI, roiBuffer.getCopy(offsetROI) | MASKS[ctr]);
                                                        break kernelLoop;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            for (int ctrZ=bounds.getMinZ(); ctrZ<=bounds.getMaxZ(); ctrZ++) {
                int offsetZ = ctrZ * xDim*yDim;
                for (int ctrY=bounds.getMinY(); ctrY<=bounds.getMaxY(); ctrY++) {
                    int offsetY = ctrY * xDim;
                    for (int ctrX=bounds.getMinX(); ctrX<=bounds.getMaxX(); ctrX++) {
                        long newMask = -1;
                        int offsetROI = ctrX + offsetY + offsetZ;
                        for (int ctrR=0; ctrR<roiBuffer.getMaximumColors(); ctrR++) {
                            if ((mask & MASKS[ctrR])!=0 && (roiBuffer.getCopy(offsetROI) & MASKS[ctrR])!=0) {
                                newMask &= ~MASKS[ctrR];
                            }
                        }
                        long oldMaskData = roiBuffer.get(offsetROI, roiT);
                        roiBuffer.put(offsetROI, roiT, oldMaskData & newMask);
                    }
                }
            }
        }
        updateUsedROIs(mask);
        finishedChangingROI("eroded", !doClipboard, mask, -1);
        // pb is non-null exactly when one of the two flags is set.
        if (showProgress || showProgressSeries) pb.setValue(pb.getMax());
    }
}
