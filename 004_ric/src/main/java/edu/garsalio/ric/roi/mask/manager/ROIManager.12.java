package edu.garsalio.ric.roi.mask.manager;

import edu.garsalio.ric.mango.ProgressMeter;
import edu.garsalio.ric.roi.ColorManager;
import edu.garsalio.ric.roi.ROIMaskManager;
import edu.garsalio.ric.roi.mask.buffers.AbstractROIBuffer;
import edu.garsalio.ric.roi.mask.clipboard.ROIClipboard;
import edu.garsalio.ric.volume.Coordinate;
import edu.garsalio.ric.volume.ImageBounds;
import edu.garsalio.ric.volume.LabelManager;

/**
 * Keeps track of a buffer of ROI data.
 */
public class ROIManager implements ROIMaskManager, 
                                   ColorManager, LabelManager {
    /**
     * Each voxel holds a long bit mask; bit n marks ROI color n, as the shifts in this class read
     * it.
     */
    private AbstractROIBuffer roiBuffer;
    
    /**
     * Supplies the base volume sizes, origin, world mode and progress meters.
     */
    private final ROIUser user;
    
    /**
     * Color index that receives single-selection pastes and default propagation.
     */
    private int currentROI;

    /**
     * Read sequentially between initializeGetting and finishGetting.
     */
    private final ROIClipboard editClipboard;
    /**
     * Receives the old voxel values in the same order they are overwritten.
     */
    private final ROIClipboard undoClipboard;
    
    private final int xDim, yDim, zDim;
    
    /**
     * Indexed by ROI color, as with MASKS[currentROI].
     */
    private static final long[] MASKS = AbstractROIBuffer.getMasks();    
    
    /**
     * Pastes every copied timepoint into the whole volume. Undo receives one old value per voxel,
     * written before the voxel is overwritten.
     */
    private void doPasteSeries() {    
        editClipboard.initializeGetting();
        if (!isUsing4dROI()) updateROIBufferSeries(true);
        
        // Check copied mask information against the current ROI buffer information
        final long copyMask = editClipboard.getCopyMask();   // Which regions were selected
        final boolean isCopyMultiSelected = 
                    editClipboard.isMultiSelectionCopied();  // Was multi mask selection used
        
        // This ROI will be set to currently selected ROI
        final long currentColorPasteMask = MASKS[currentROI];
        
        // Increase the number of colors being stored in the ROI buffer 
        // if a higher number of colors were stored on the clipboard
        increaseColors(editClipboard.getCopyMaskMaxColors());
        
        // Prepare ROI buffer to accept the paste
        // If 4D ROI is being used, tell the ROI buffer that all regions will be pasted in and relevant
        //    undo buffers and changed buffers will be initialized
        // If 4D ROI is not being used, just do the same thing as "willChangeROI" but for each region since
        //    every region has to be handled in some way
        if (isCopyMultiSelected) {
            // Bit ctr of copyMask marks color ctr as copied. This runs after increaseColors so
            // getMaximumColors covers every bit that can be set on the clipboard.
            for (int ctr=0; ctr<roiBuffer.getMaximumColors(); ctr++) {
                if (((copyMask>>ctr)&1L)==1L) {
                    willUseROI(ctr);
                }
            }
        } else {
            // Clear undo buffers since this is a new ROI
            willUseROI(currentROI);
        }
        
        // Paste in each volume in series
        ImageBounds bounds = new ImageBounds(0,xDim-1,0,yDim-1,0,zDim-1);
        willChangeROI(bounds,true,0);
        
        int copiedTimepoints=editClipboard.getT();
        int currentTimepoints = isUsing4dROI() ? roiBuffer.getSeriesLength() : 1;
        
        // Only the shorter series is pasted. For example, 10 copied timepoints into a buffer that
        // is not 4D pastes only the first volume.
        int timepoints = Math.min(copiedTimepoints,currentTimepoints);
        
        // Undo bounds cover only the timepoints that are actually pasted.
        bounds.setRangeT(0,timepoints-1);
        setUndoBounds(bounds,0);
        
        ProgressMeter pb = user.makeProgressMeter();
        pb.setDescription("Pasting");
        pb.start(0,0,timepoints);
        
        long pastedMask = 0;
        
        for (int ctrT=0; ctrT<timepoints; ctrT++) {
            pb.setValue(ctrT);
            
            for (int ctrZ=0; ctrZ<zDim; ctrZ++) {
                for (int ctrY=0; ctrY<yDim; ctrY++) {                    
                    for (int ctrX=0; ctrX<xDim; ctrX++) {
                        // For example, with xDim=yDim=256, voxel (1,2,3) is at 1+512+196608 =
                        // 197121.
                        int offsetBuffer = ctrX+xDim*ctrY;
                        int offset = offsetBuffer+xDim*yDim*ctrZ;
                        
                        // Get buffers
                        final long oldMaskData = roiBuffer.get(offset,ctrT);
                        // The clipboard is read strictly in sequence, one value per voxel in t, z,
                        // y, x order. The loop nesting must match the order the data was copied
                        // in.
                        final long pasteMask = editClipboard.get();
                        
                        // Get maskData details
                        final long pasteMaskData;
                        
                        // Multi-selection keeps each copied color's own bit. A single selection
                        // turns any selected bit into the current ROI's bit. For example, copyMask
                        // 0b0110 with pasteMask 0b0100 gives 0b0100, or MASKS[currentROI].
                        if (isCopyMultiSelected) {
                            // Multi-selection was used
                            pasteMaskData = (pasteMask&copyMask);
                        } else {
                            // Mask is not identical
                            pasteMaskData = (pasteMask&copyMask)!=0L ? 
                                                currentColorPasteMask : 0;
                        }
                        
                        // Collects every color actually written, which is passed to
                        // finishedChangingROI.
                        pastedMask|=pasteMaskData;
                        
                        // Store previous value into undo buffer
                        undoClipboard.put(oldMaskData);

                        // Store old maskData OR with the portion of the pasted mask
                        // that belongs to this particular ROI mask
                        roiBuffer.put(offset, ctrT, oldMaskData | pasteMaskData);
                    }
                }
            }
        }
        
        pb.setValue(pb.getMax());
        
        editClipboard.finishGetting();
        
        finishedChangingROI("pasted", pastedMask, -1);

        // The paste ends with nothing selected.
        deselectAll();
    }
    
    /**
     * Pastes one 3D volume, resampling from the clipboard's voxel sizes to the base volume's. The
     * clipboard is read one slice of pastedX*pastedY values at a time into pasteBuffer.
     */
    private void doPasteVolume() {
        editClipboard.initializeGetting();
        
        // Get copy information
        final int pastedX = editClipboard.getX();
        final int pastedY = editClipboard.getY();
        final int pastedZ = editClipboard.getZ();
        final double pastedXSize = editClipboard.getXSize();
        final double pastedYSize = editClipboard.getYSize();
        final double pastedZSize = editClipboard.getZSize();
        
        // This image's information
        // X and Y may be the same, but base volume should do error-checking
        final double thisXSize = user.getBaseVolume().getXSize();
        final double thisYSize = user.getBaseVolume().getYSize();
        final double thisZSize = user.getBaseVolume().getZSize();
        
        // Calulate resize ratios
        // A value over 1 == up-sampling
        // A value less than 1 == down-sampling
        final double xRatio = thisXSize/pastedXSize;
        // Clipboard indices are round(ctr*ratio). For example, a ratio of 2 reads every second
        // clipboard voxel, and 0.5 reads each one twice.
        final double yRatio = thisYSize/pastedYSize;
        final double zRatio = thisZSize/pastedZSize;
        
        // Should the pasting occur with regards to equivalent position and size in the 
        // world or equivalent position and size in voxels?
        final boolean isWorldMode = user.isWorldMode();
        
        final Coordinate originPasted = editClipboard.getOrigin();
        final Coordinate origin = user.getOrigin();

        // Check copied mask information against the current ROI buffer information
        final long copyMask = editClipboard.getCopyMask();   // Which regions were selected
        final boolean isCopyMultiSelected = 
                editClipboard.isMultiSelectionCopied();  // Was multi mask selection used
        
        // This ROI will be set to currently selected ROI
        final long currentColorPasteMask = MASKS[currentROI];
        
        // Increase the number of colors being stored in the ROI buffer 
        // if a higher number of colors were stored on the clipboard
        increaseColors(editClipboard.getCopyMaskMaxColors());
        
        // Prepare ROI buffer to accept the paste
        // If 4D ROI is being used, tell the ROI buffer that all regions will be pasted in and relevant
        //    undo buffers and changed buffers will be initialized
        // If 4D ROI is not being used, just do the same thing as "willChangeROI" but for each region since
        //    every region has to be handled in some way
        if (isCopyMultiSelected) {
            for (int ctr=0; ctr<roiBuffer.getMaximumColors(); ctr++) {
                if (((copyMask>>ctr)&1L)==1L) {
                    willUseROI(ctr);
                }
            }
        } else {
            // Clear undo buffers since this is a new ROI
            willUseROI(currentROI);
        }
        
        // Place paste buffer
        final byte[] pasteBuffer = editClipboard.makePasteBuffer(pastedX*pastedY);

        // Keeps track of where the paste will occur
        int pasteIndexX, pasteIndexY;
        int offset;
        
        // Paste value at that coordinate
        // Also include multi-mask selection updating
        long pastedMask = 0;        
        long oldMaskData, pasteMask, pasteMaskData;
        int localxDim, localyDim, localzDim;
        
        localxDim = xDim-1;
        localyDim = yDim-1;
        localzDim = zDim-1;
        
        // Always need to update undo bounds
        ImageBounds bounds = new ImageBounds(0,localxDim-1,
                                           0,localyDim-1,
                                           0,localzDim-1);
        
        // Must be called before any putCurrent so the change is set up for undo.
        willChangeROI(bounds,isUsing4dROI(),0);
        
        ProgressMeter pb = user.makeProgressMeter();
        pb.setDescription("Pasting");

        // Paste ROI into buffer
        // Use either world mode paste or volume mode paste
        if (isWorldMode) {
            // PASTE FROM PASTED CONTEXT
            // Calculate paste offset in z
            if (zRatio<1) {
                // Down-sampling
                
                // Calulate absolute difference between paste start z and current start z
                // Divide by current z mm size to get a voxel value
                // Make it negative because we are looping positive instead of negative
                final int pasteZOffset = (int)(Math.round(
                    originPasted.zDbl*pastedZSize-
                    origin.zDbl*thisZSize)/-thisZSize);
                
                // The offset is in clipboard voxels. For example, a pasted origin of 10 at 1 mm
                // against an origin of 4 at 2 mm gives (10-8)/1 = 2, so target voxel 0 reads
                // clipboard voxel 2 when xRatio is 2.
                final double pasteYOffset = (
                    originPasted.yDbl*pastedYSize-
                    origin.yDbl*thisYSize)/pastedYSize;
                
                final double pasteXOffset = (
                    originPasted.xDbl*pastedXSize-
                    origin.xDbl*thisXSize)/pastedXSize;
                
                // The loop may start at a negative z (for example, an 8 mm origin difference at 2
                // mm slices gives -4). MIN_VALUE rather than -1 makes sure the first iteration
                // still reads a slice when its rounded index is negative. Only the millimetre
                // difference is rounded; the quotient is truncated toward zero by the int cast.
                int pasteIndexZCurrent,pasteIndexZ = Integer.MIN_VALUE;
                
                pb.start(0,0,zDim);
                
                // Down sample z
                for (int ctrZ=pasteZOffset; ctrZ<localzDim; ctrZ++) {
                    // Cache paste index
                    pasteIndexZCurrent = (int)(Math.round(ctrZ*zRatio));
                    
                    // A clipboard slice is read only when the rounded index moves forward, and it
                    // is reused for the target slices in between. For example, zRatio 0.5 gives
                    // indices 0,1,1,2 for ctrZ 0..3, so slices are read at ctrZ 0, 1 and 3.
                    if (pasteIndexZCurrent>pasteIndexZ) {
                        editClipboard.get(pasteBuffer);
                    }
                    
                    // Update loop info
                    pasteIndexZ = pasteIndexZCurrent;
                    
                    pb.setValue(Math.max(0,ctrZ));
                    
                    // Negative z iterations still read clipboard slices but write nothing, so the
                    // clipboard stream lines up with target slice 0.
                    if (ctrZ>=0) {
                        for (int ctrY=0; ctrY<localyDim; ctrY++) {
                            for (int ctrX=0; ctrX<localxDim; ctrX++) {
                                // Create offsets
                                offset = ctrX+xDim*(ctrY+yDim*ctrZ);

                                // Get current data
                                oldMaskData = roiBuffer.getCurrent(offset);

                                // Store undo
                                undoClipboard.put(oldMaskData);
                                
                                // Calculate indices
                                pasteIndexY = 
                                    (int)Math.round(ctrY*yRatio+pasteYOffset);
                                pasteIndexX = 
                                    (int)Math.round(ctrX*xRatio+pasteXOffset);
                                
                                // Target voxels that map outside the clipboard slice get no paste
                                // bits and keep only their old value.
                                if (pasteIndexX<pastedX && 
                                    pasteIndexX>=0 &&
                                    pasteIndexY<pastedY &&
                                    pasteIndexY>=0) {
                                    // Get paste information
                                    pasteMask = editClipboard.getPasteValue(
                                                    pasteIndexY*pastedX+pasteIndexX);
                                    
                                    // Get paste details
                                    if (isCopyMultiSelected) {
                                        pasteMaskData = pasteMask&copyMask;
                                    } else {
                                        // Current ROI color mask is applied
                                        pasteMaskData = (pasteMask&copyMask)!=0L ? 
                                                            currentColorPasteMask : 0L;
                                    }
                                } else {
                                    pasteMaskData = 0L;
                                }
                                
                                // Incorporate mask into pastedMask
                                pastedMask|=pasteMaskData;
                                
                                // Now put back into ROI buffer
                                roiBuffer.putCurrent(offset,oldMaskData|pasteMaskData);
                            }
                        }
                    }
                }
            } else {
                // Up sampling
                
                // Subtract a perfect inverse from calculated
                // z paste distance
                
                final double pasteZOffset = (
                        originPasted.zDbl*pastedZSize-
                        origin.zDbl*thisZSize)/thisZSize;
                
                final double pasteYOffset = (
                        originPasted.yDbl*pastedYSize-
                        origin.yDbl*thisYSize)/pastedYSize;
                
                final double pasteXOffset = (
                        originPasted.xDbl*pastedXSize-
                        origin.xDbl*thisXSize)/pastedXSize;
                
                int pasteIndexZ = Integer.MIN_VALUE;
                int pasteIndexZCurrent;
                boolean storeUndo;
                
                // Progress counts clipboard slices when up-sampling and target slices when
                // down-sampling.
                pb.start(0,0,pastedZ);
                
                for (int ctrZ=0; ctrZ<pastedZ; ctrZ++) {
                    // Cache paste index
                    pasteIndexZCurrent = 
                        (int)(Math.round(
                                ctrZ*(1/zRatio)-
                                pasteZOffset));
                    
                    // Update undo state 
                    // (base off z paste index since we are still paste 
                    //     down an undo buffer created from the paste volume)
                    storeUndo = pasteIndexZCurrent>pasteIndexZ;
                    
                    // Update loop info
                    pasteIndexZ = pasteIndexZCurrent;
                    
                    // Here a slice is read on every iteration, including ones that write nothing,
                    // so each read matches clipboard slice ctrZ.
                    editClipboard.get(pasteBuffer);

                    pb.setValue(Math.max(0,ctrZ));
                    
                    if (pasteIndexZ<zDim-1 && 
                        pasteIndexZ>=0 &&
                        ctrZ>=0) {
                        for (int ctrY=0; ctrY<localyDim; ctrY++) {
                            for (int ctrX=0; ctrX<localxDim; ctrX++) {
                                // Create offsets
                                offset = ctrX+xDim*ctrY+xDim*yDim*pasteIndexZ;

                                // Get current data
                                oldMaskData = roiBuffer.getCurrent(offset);

                                // Store undo
                                if (storeUndo) {
                                    // Undo is kept only on the first clipboard slice that lands on
                                    // a target slice, so the undo clipboard gets one original
                                    // value per voxel. For example, zRatio 2 maps clipboard slices
                                    // 0,1,2,3 to target slices 0,1,1,2, and clipboard slice 2 adds
                                    // its bits to slice 1 without storing undo again.
                                    undoClipboard.put(oldMaskData);
                                }
                                
                                // Calculate indices
                                pasteIndexY = 
                                    (int)Math.round(ctrY*yRatio+pasteYOffset);
                                pasteIndexX = 
                                    (int)Math.round(ctrX*xRatio+pasteXOffset);
                                
                                if (pasteIndexX<pastedX && 
                                    pasteIndexX>=0 &&
                                    pasteIndexY<pastedY &&
                                    pasteIndexY>=0) {
                                    // Get paste information
                                    pasteMask = editClipboard.getPasteValue(
                                                    pasteIndexY*pastedX+pasteIndexX);
                                    
                                    // Get paste details
                                    if (isCopyMultiSelected) {
                                        pasteMaskData = pasteMask&copyMask;
                                    } else {
                                        // Current ROI color mask is applied
                                        pasteMaskData = (pasteMask&copyMask)!=0L ? 
                                                            currentColorPasteMask : 0L;
                                    }
                                } else {
                                    pasteMaskData = 0;
                                }
                                
                                // Incorporate mask into pastedMask
                                pastedMask|=pasteMaskData;
                                
                                // Now put back into ROI buffer
                                roiBuffer.putCurrent(offset,oldMaskData|pasteMaskData);
                            }
                        }
                    }
                }
            }
        } else {
            // Voxel mode paste: voxel positions are kept, only resampled by the size ratios
            
            // Calculate paste offset in z
            if (zRatio<1) {                
                // Cache paste index
                int pasteIndexZCurrent,pasteIndexZ = -1;
                
                // Voxel mode keeps voxel positions, so there is no origin offset. -1 is enough as
                // the start because ctrZ begins at 0, which gives index 0.
                pb.start(0,0,zDim);
                
                // Down sample z
                for (int ctrZ=0; ctrZ<localzDim; ctrZ++) {
                    pasteIndexZCurrent = (int)(Math.round(ctrZ*zRatio));
                    
                    if (pasteIndexZCurrent>pasteIndexZ) {
                        editClipboard.get(pasteBuffer);
                    }
                    
                    // Update loop info
                    pasteIndexZ = pasteIndexZCurrent;
                    
                    pb.setValue(ctrZ);
                    
                    for (int ctrY=0; ctrY<localyDim; ctrY++) {
                        for (int ctrX=0; ctrX<localxDim; ctrX++) {
                            // Create offset
                            offset = ctrX+xDim*(ctrY+yDim*ctrZ);
                            
                            // Get current data
                            oldMaskData = roiBuffer.getCurrent(offset);
                            
                            // Store undo
                            undoClipboard.put(oldMaskData);
                            
                            // Calculate indices
                            pasteIndexY = (int)Math.round(ctrY*yRatio);
                            pasteIndexX = (int)Math.round(ctrX*xRatio);
                            
                            // With no origin offset, indices are never negative here, so only the
                            // upper limits are checked.
                            if (pasteIndexX<pastedX && 
                                pasteIndexY<pastedY) {
                                // Get paste information
                                pasteMask = editClipboard.getPasteValue(
                                                pasteIndexY*pastedX+pasteIndexX);
                                
                                // Get paste details
                                if (isCopyMultiSelected) {
                                    pasteMaskData = pasteMask&copyMask;
                                } else {
                                    // Current ROI color mask is applied
                                    pasteMaskData = (pasteMask&copyMask)!=0L ? 
                                                        currentColorPasteMask : 0L;
                                }
                            } else {
                                pasteMaskData = 0;
                            }
                            
                            // Incorporate mask into pastedMask
                            pastedMask|=pasteMaskData;
                            
                            // Now put back into ROI buffer
                            roiBuffer.putCurrent(offset,oldMaskData|pasteMaskData);
                        }
                    }
                }
            } else {
                // Up sampling
                
                int pasteIndexZ = -1;
                int pasteIndexZCurrent;
                boolean storeUndo;
                
                pb.start(0,0,pastedZ);
                
                for (int ctrZ=0; ctrZ<pastedZ; ctrZ++) {
                    // Cache paste index
                    pasteIndexZCurrent = 
                        (int)(Math.round(ctrZ*(1/zRatio)));
                    
                    // Update undo state 
                    // (base off z paste index since we are still paste 
                    //     down an undo buffer created from the paste volume)
                    storeUndo = pasteIndexZCurrent>pasteIndexZ;
                    
                    // Update loop info
                    pasteIndexZ = pasteIndexZCurrent;

                    // pasteIndexZ never decreases, so once it reaches zDim-1 every later clipboard
                    // slice is skipped and left unread before finishGetting.
                    if (pasteIndexZ<zDim-1) {
                        editClipboard.get(pasteBuffer);

                        pb.setValue(ctrZ);

                        for (int ctrY=0; ctrY<localyDim; ctrY++) {
                            for (int ctrX=0; ctrX<localxDim; ctrX++) {
                                // Create offsets
                                offset = ctrX+xDim*ctrY+xDim*yDim*pasteIndexZ;

                                // Get current data
                                oldMaskData = roiBuffer.getCurrent(offset);

                                // Store undo
                                if (storeUndo) {
                                    undoClipboard.put(oldMaskData);
                                }
                                
                                // Calculate indices
                                pasteIndexY = (int)Math.round(ctrY*yRatio);
                                pasteIndexX = (int)Math.round(ctrX*xRatio);
                                
                                if (pasteIndexX<pastedX && 
                                    pasteIndexY<pastedY) {
                                    // Get paste information
                                    pasteMask = editClipboard.getPasteValue(
                                                    pasteIndexY*pastedX+pasteIndexX);
                                    
                                    // Get paste details
                                    if (isCopyMultiSelected) {
                                        pasteMaskData = pasteMask&copyMask;
                                    } else {
                                        // Current ROI color mask is applied
                                        pasteMaskData = (pasteMask&copyMask)!=0L ? 
                                                            currentColorPasteMask : 0L;
                                    }
                                } else {
                                    pasteMaskData = 0;
                                }
                                
                                // Incorporate mask into pastedMask
                                pastedMask|=pasteMaskData;
                                
                                // Now put back into ROI buffer
                                roiBuffer.putCurrent(offset,oldMaskData|pasteMaskData);
                            }
                        }
                    }
                }
            }
        }
        
        pb.setValue(pb.getMax());
        
        editClipboard.finishGetting();
        
        finishedChangingROI("pasted", pastedMask, -1);

        deselectAll();
    }
    
    /**
     * Copies the selected regions of slice sliceNum onto slices startSlice..endSlice (inclusive)
     * along sliceDirection: 0 = z, 1 = y, 2 = x.
     */
    private void doPropagate(int sliceDirection, int sliceNum, int startSlice, int endSlice, long roiMask, int outputColor) {
        ImageBounds bounds = new ImageBounds(0,xDim-2,
                                           0,yDim-2,
                                           0,zDim-2);
        
        // Update bounds (0 = axial, 1 = coronal, 2 = sagittal)
        if (sliceDirection==0) {
            bounds.setRangeZ(startSlice, endSlice);
        } else if (sliceDirection==1) {
            bounds.setRangeY(startSlice, endSlice);
        } else if (sliceDirection==2) {
            bounds.setRangeX(startSlice, endSlice);
        }
        
        // -1 means the current ROI.
        final int outputColorIndex = outputColor==-1 ? currentROI : outputColor;
        final long selectedMask = roiMask;
        
        // If the ROI color you are propagating to is used,
        // the paste color will be appended to value
        // Otherwise, use roiMask
        final boolean isCurrentUsed = isUsed(outputColorIndex);
        
        // If the target color is already used, any selected bit at the source sets only the target
        // bit. Otherwise the selected bits are copied as they are. For example, selectedMask
        // 0b0011 and a source voxel of 0b0010 add 1L<<outputColorIndex in the first case and
        // 0b0010 in the second.
        if (!isCurrentUsed) willUseROI(outputColorIndex);
        
        // Update
        willChangeROI(bounds, isUsing4dROI(),sliceDirection);

        boolean showProgressSeries = isUsing4dROI();
        boolean showProgress = !showProgressSeries;
        
        ProgressMeter pb = null;
        
        if (showProgressSeries) {
            pb = user.makeProgressMeter();
            pb.setDescription("Propagating");
            pb.start(0,0,bounds.getMaxT());
        } else {
            pb = user.makeProgressMeter();
            pb.setDescription("Propagating");
            pb.start(0,0,endSlice-startSlice-1);
        }
        
        if (sliceDirection==0) {
            // Undo gets one value per visited voxel in loop order: t, the sliced axis, then the
            // other two axes.
            for (int ctrT=bounds.getMinT(); ctrT<=bounds.getMaxT(); ctrT++) {
                if (showProgressSeries) pb.setValue(ctrT);
                
                for (int ctrZ=startSlice; ctrZ<=endSlice; ctrZ++) {
                    if (showProgress) pb.setValue(ctrZ-startSlice);

                    for (int ctrY=0; ctrY<yDim-1; ctrY++) {                        
                        for (int ctrX=0; ctrX<xDim-1; ctrX++) {
                            // The offset formula is the same in every direction; only the loop
                            // nesting changes.
                            final int offset = ctrX+xDim*(ctrY+yDim*ctrZ);
                                                        
                            // Get mask data
                            long maskData = getMaskValue(ctrX,ctrY,ctrZ,ctrT);
                            // The source slice is read at the same timepoint being written.
                            long maskDataSlice = getMaskValue(ctrX,ctrY,sliceNum,ctrT);
                            
                            // Store previous value into undo buffer
                            undoClipboard.put(maskData);
                            
                            // Because writes only add bits, a source slice inside
                            // startSlice..endSlice keeps every bit that later slices read from it.
                            if (isCurrentUsed) {
                                // Does the region at this pixel match the selected region?
                                if ((maskDataSlice&selectedMask)!=0) {
                                    // Append paste color to data
                                    maskData|=(1L<<outputColorIndex);
                                }
                            } else {
                                // Append paste mask to data
                                maskData|=maskDataSlice&selectedMask;
                            }

                            roiBuffer.putCurrent(offset, maskData);
                        }
                    }
                }
            }
        } else if (sliceDirection==1) {
            for (int ctrT=bounds.getMinT(); ctrT<=bounds.getMaxT(); ctrT++) {
                if (showProgressSeries) pb.setValue(ctrT);
                
                for (int ctrY=startSlice; ctrY<=endSlice; ctrY++) {
                    if (showProgress) pb.setValue(ctrY-startSlice);

                    for (int ctrZ=0; ctrZ<zDim-1; ctrZ++) {
                        for (int ctrX=0; ctrX<xDim-1; ctrX++) {                        
                            final int offset = ctrX+xDim*(ctrY+yDim*ctrZ);
                                                        
                            // Get mask data
                            long maskData = getMaskValue(ctrX,ctrY,ctrZ,ctrT);
                            long maskDataSlice = getMaskValue(ctrX,sliceNum,ctrZ);
                            
                            // Store previous value into undo buffer
                            undoClipboard.put(maskData);
                            
                            if (isCurrentUsed) {
                                // Does the region at this pixel match the selected region?
                                if ((maskDataSlice&selectedMask)!=0) {
                                    // Append paste color to data
                                    maskData|=(1L<<outputColorIndex);
                                }
                            } else {
                                // Append paste mask to data
                                maskData|=maskDataSlice&selectedMask;
                            }

                            roiBuffer.putCurrent(offset, maskData);
                        }
                    }
                }
            }
        } else if (sliceDirection==2) {
            for (int ctrT=bounds.getMinT(); ctrT<=bounds.getMaxT(); ctrT++) {
                if (showProgressSeries) pb.setValue(ctrT);
                
                for (int ctrX=startSlice; ctrX<=endSlice; ctrX++) {
                    if (showProgress) pb.setValue(ctrX-startSlice);

                    for (int ctrZ=0; ctrZ<zDim-1; ctrZ++) {
                        for (int ctrY=0; ctrY<yDim-1; ctrY++) {                        
                            final int offset = ctrX+xDim*(ctrY+yDim*ctrZ);
                                                        
                            // Get mask data
                            long maskData = getMaskValue(ctrX,ctrY,ctrZ,ctrT);
                            long maskDataSlice = getMaskValue(sliceNum,ctrY,ctrZ);
                            
                            // Store previous value into undo buffer
                            undoClipboard.put(maskData);
                            
                            if (isCurrentUsed) {
                                // The mask being iterated through is identical to the current mask
                                // so just set the mask data accordingly
                                if ((maskDataSlice&selectedMask)!=0) {
                                    // Append pasted color mask to data
                                    maskData|=(1L<<outputColorIndex);
                                }
                            } else {
                                // The region(s) being pasted are different from the target mask
                                // so append the mask that has only the selected regions to the data
                                maskData|=maskDataSlice&selectedMask;
                            }

                            roiBuffer.putCurrent(offset, maskData);
                        }
                    }
                }
            }
        }
        
        finishedChangingROI("propagated",
                isCurrentUsed? roiBuffer.getSelected() : MASKS[currentROI], -1);
        pb.setValue(pb.getMax());
    }
}
