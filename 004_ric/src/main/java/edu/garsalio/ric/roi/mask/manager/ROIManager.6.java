package edu.garsalio.ric.roi.mask.manager;
import edu.garsalio.ric.mango.viewerslice.dialogs.cluster.ClusterRejectionData;
import edu.garsalio.ric.roi.ColorManager;
import edu.garsalio.ric.roi.ROIMaskManager;
import edu.garsalio.ric.roi.mask.buffers.AbstractROIBuffer;
import edu.garsalio.ric.roi.mask.clipboard.ROIClipboard;
import edu.garsalio.ric.roi.mask.display.ROIShape;
import edu.garsalio.ric.volume.Coordinate;
import edu.garsalio.ric.volume.ImageBounds;
import edu.garsalio.ric.volume.LabelList;
import edu.garsalio.ric.volume.LabelListener;
import edu.garsalio.ric.volume.LabelManager;
import edu.garsalio.ric.volume.Volume;
import edu.garsalio.ric.volume.VolumeData;
import java.awt.Point;
import java.nio.ByteBuffer;
import java.util.HashMap;

/**
 * Handle all ROI tasks
 * 
 */
public class ROIManager implements ROIMaskManager, ColorManager, LabelManager {
    private ByteBuffer workBuffer;
    private LabelListener labelListener;
    private AbstractROIBuffer roiBuffer;
    private ROIListener listener;
    private final ROIUser user;
    private Volume loadedROIVolume;
    private boolean isDirty;
    private int axialSelectedSlice;
    private int coronalSelectedSlice;
    private int currentROI;
    private int kernelSize;
    private int sagittalSelectedSlice;
    /**
     * Cluster results keyed by ROI index. This class writes them only through setClusterData.
     */
    private final HashMap<Integer, ClusterRejectionData> clusterData = new HashMap<>(64);
    private final LabelList labels;
    private final ROIClipboard undoClipboard;
    /**
     * One 2D brush footprint per ROI. Axial is indexed x + xDim * y, coronal x + xDim * z, and
     * sagittal y + yDim * z.
     */
    private final byte[][] axialROIShapeData;
    private final byte[][] coronalROIShapeData;
    private final byte[][] sagittalROIShapeData;
    private final int xDim;
    private final int yDim;
    private final int zDim;
    /**
     * Per-ROI bit masks indexed by ROI number. A voxel's long mask holds one bit per ROI; OR adds
     * an ROI and AND with the inverted mask removes it.
     */
    private static final long[] MASKS = AbstractROIBuffer.getMasks();

    /************************************************************************************
     * Set a box of voxels as the selected ROIs.
     * 
     * @param xMin the minimum x location (inclusive)
     * @param xMax the maximum x location (inclusive)
     * @param yMin the minimum y location (inclusive)
     * @param yMax the maximum y location (inclusive)
     * @param zMin the minimum z location (inclusive)
     * @param zMax the maximum z location (inclusive)
     ***********************************************************************************/
    public void selectAllInRange(int xMin, int xMax, int yMin, int yMax, int zMin, int zMax) {
        // selectSome drops the bits of ROIs not in use, so only used ROIs in the box end up
        // selected.
        selectSome(getMaskInRange(xMin, xMax, yMin, yMax, zMin, zMax));

        if (listener != null) {
            listener.roiSelectionHasChanged();
        }
    }

    /************************************************************************************
     * Copy all voxels of a cluster (connected voxels at the same slice level) to the clipboard. The voxels define a 2D
     * slice.
     * 
     * @param startPoint window coordinate point at which we click
     * @param sliceDirection acquisition direction for the current slice
     * @param sliceNum actual slice number we forcibly change
     ***********************************************************************************/
    // copy a cluster in 2D
    public void selectedComponenCopy2D(Point startPoint, int sliceDirection, int sliceNum) {
        // The 2D action flags are positional: remove, dilate, erode, copy, a fifth flag that every
        // call here leaves false, then isSmart. -1, -1 are passed for min and max where no
        // intensity range is used.
        selectedComponentAction2D(startPoint, sliceDirection, sliceNum, false, false, false, true, false, false, -1, -1);
    }

    /************************************************************************************
     * Use a brush to dilate a cluster of voxels.
     * 
     * @param startPoint window coordinate point at which we click
     * @param sliceDirection acquisition direction for the current slice
     * @param sliceNum actual slice number we forcibly change
     * @param isSmart is the smart brush option on?
     * @param min the minimum value of the clusters that will be dilated
     * @param max the maximum value of the cluster that will be dilated
     ***********************************************************************************/
    public void selectedComponenDilate2D(Point startPoint, int sliceDirection, int sliceNum, boolean isSmart, double min, double max) {
        selectedComponentAction2D(startPoint, sliceDirection, sliceNum, false, true, false, false, false, isSmart, min, max);
    }

    /************************************************************************************
     * Use a brush to erode a cluster of voxels.
     * 
     * @param startPoint window coordinate point at which we click
     * @param sliceDirection acquisition direction for the current slice
     * @param sliceNum actual slice number we forcibly change
     * @param isSmart is the smart brush option on?
     * @param min the minimum value of the clusters that will be eroded
     * @param max the maximum value of the cluster that will be eroded
     ***********************************************************************************/
    public void selectedComponenErode2D(Point startPoint, int sliceDirection, int sliceNum, boolean isSmart, double min, double max) {
        selectedComponentAction2D(startPoint, sliceDirection, sliceNum, false, false, true, false, false, isSmart, min, max);
    }

    /************************************************************************************
     * Copy all voxels of a cluster to the clipboard. The voxels can be located in different 2D slices.
     * 
     * @param coor Coordinate of the point we click in the current slice
     ***********************************************************************************/
    // Copy a cluster in 3D
    public void selectedComponentCopy3D(Coordinate coor) {
        // Every 3D entry point calls makeROIFileBuffer3D before the action. The 2D entry points do
        // not.
        makeROIFileBuffer3D();
        // The 3D action flags are positional: value selection, remove, dilate, erode, copy, then
        // isSmart. Each entry point sets at most one of the first five.
        selectedComponentAction3D(coor, false, false, false, false, true, false, -1, -1);

    }

    /************************************************************************************
     * Use a brush to dilate a 3D cluster of voxels.
     * 
     * @param coor Coordinate of the point we click in the current slice
     * @param isSmart is the smart brush option on?
     * @param min the minimum value of the clusters that will be dilated
     * @param max the maximum value of the cluster that will be dilated
     ***********************************************************************************/
    public void selectedComponentDilate3D(Coordinate coor, boolean isSmart, double min, double max) {
        makeROIFileBuffer3D();
        selectedComponentAction3D(coor, false, false, true, false, false, isSmart, min, max);
    }

    /************************************************************************************
     * Use a brush to erode a 3D cluster of voxels.
     * 
     * @param coor Coordinate of the point we click in the current slice
     * @param isSmart is the smart brush option on?
     * @param min the minimum value of the clusters that will be eroded
     * @param max the maximum value of the cluster that will be eroded
     ***********************************************************************************/
    public void selectedComponentErode3D(Coordinate coor, boolean isSmart, double min, double max) {
        makeROIFileBuffer3D();

        selectedComponentAction3D(coor, false, false, false, true, false, isSmart, min, max);
    }

    /************************************************************************************
     * Remove a cluster of connected voxels from the ROI volume. Voxels defining a 2D slice.
     * 
     * @param startPoint window coordinate point at which we click
     * @param sliceDirection acquisition direction for the current slice
     * @param sliceNum actual slice number we forcibly change
     * @param removeThis if true, then remove selected ROI otherwise keep selected ROI
     ***********************************************************************************/
    public void selectedComponentRemove2D(Point startPoint, int sliceDirection, int sliceNum, boolean removeThis) {
        selectedComponentAction2D(startPoint, sliceDirection, sliceNum, removeThis, false, false, false, false, false, -1, -1);
    }

    /************************************************************************************
     * Remove a connected cluster of all the voxels that have same color (ROI index) from the ROI volume. This can be
     * voxels located in different 2D slices.
     * 
     * @param coor Coordinate of the point we click in the current slice
     * @param removeThis if true, then remove selected ROI otherwise keep selected ROI
     ***********************************************************************************/
    public void selectedComponentRemove3D(Coordinate coor, boolean removeThis) {
        makeROIFileBuffer3D();

        selectedComponentAction3D(coor, false, removeThis, false, false, false, false, -1, -1);
    }

    /************************************************************************************
     * Select of a cluster of voxels based on their values. Voxels defining a 2D slice.
     * 
     * @param startPoint window coordinate point at which we click
     * @param sliceDirection acquisition direction for the current slice
     * @param sliceNum actual slice number we forcibly change
     * @param isSmart not used
     * @param min the minimum voxel value we will select
     * @param max the maximum voxel value we will select
     ***********************************************************************************/
    public void selectedComponentValues2D(Point startPoint, int sliceDirection, int sliceNum, boolean isSmart, double min, double max) {
        // Direction 0 is axial, 1 is coronal, and any other value is sagittal. isSmart is ignored
        // here.
        if (sliceDirection == 0) {
            selectedComponentAction2DValueAxial(startPoint, sliceDirection, sliceNum, min, max);
        }else if (sliceDirection == 1){
            selectedComponentAction2DValueCoronal(startPoint, sliceDirection, sliceNum, min, max);       
        }else {
            selectedComponentAction2DValueSagittal(startPoint, sliceDirection, sliceNum, min, max);
        }
    }

    /************************************************************************************
     * Select a connected cluster of voxels located in different 2D slices.
     * 
     * @param coor Coordinate of the point we click in the current slice
     * @param isSmart is the smart brush option on?
     * @param min the minimum voxel value we will select
     * @param max the maximum voxel value we will select
     ***********************************************************************************/
    public void selectedComponentValues3D(Coordinate coor, boolean isSmart, double min, double max) {
        makeROIFileBuffer3D();

        selectedComponentAction3D(coor, true, false, false, false, false, isSmart, min, max);

    }

    /************************************************************************************
     * Move the current ROI to the next used ROI color, wrapping around to the start.
     ***********************************************************************************/
    public void selectNextUsedROIColor() {
        // used is a bit set over ROI indices held in a long. Only indices 0..63 can be told apart,
        // since Java uses just the low six bits of a long shift distance.
        long usedROIs = roiBuffer.getUsed();
        int colorNew = -1;
        for (int ctr = currentROI + 1; ctr < roiBuffer.getMaximumColors(); ctr++) {

            if ((usedROIs & (1L << ctr)) != 0) {
                colorNew = ctr;
                break;
            }
        }

        // Wrap around and search the indices below the current ROI. Neither loop ever picks
        // currentROI itself.
        if (colorNew == -1) {
            for (int ctr = 0; ctr < currentROI; ctr++) {

                if ((usedROIs & (1L << ctr)) != 0) {
                    colorNew = ctr;
                    break;
                }
            }
        }

        if (colorNew != -1) {
            currentROI = colorNew;
        }else {
            // When no other used ROI exists, step to the next index and wrap at getMaximumColors.
            // Example with 8 colors: current 3 with used {1, 5} gives 5, with used {1} gives 1,
            // and with nothing used gives 4. Current 7 with nothing used gives 0.
            currentROI++;
            currentROI %= roiBuffer.getMaximumColors();
        }
    }

    /************************************************************************************
     * Select all voxels corresponding to a mask.
     * 
     * @param mask the mask with all the voxels to be selected.
     ***********************************************************************************/
    public void selectSome(long mask) {
        long selectedROIs = mask;

        // Indices not in use are dropped, so selecting an unused ROI selects nothing. A mask of 0
        // clears the selection.
        selectedROIs &= roiBuffer.getUsed();

        roiBuffer.setSelected(selectedROIs);

        if (listener != null) {
            listener.roiSelectionHasChanged();
        }

    }

    /************************************************************************************
     * Add an additional selected ROI.
     * 
     * @param color the index of the ROI to be additionally selected.
     ***********************************************************************************/
    public void select(int color) {
        // Unlike selectSome, this keeps the existing selection and ORs in the bit without checking
        // it against the used ROIs.
        roiBuffer.setSelected(roiBuffer.getSelected() | (1L << color));

        if (listener != null) {
            listener.roiSelectionHasChanged();
        }
    }

    /************************************************************************************
     * Store as Saved the current ROI state.
     ***********************************************************************************/
    public void setAsSaved() {
        // File has been saved. Declare it up-to-date.
        setDirty(false);
    }

    /************************************************************************************
     * Set the current working 3D volume within a multi-volume series.
     * 
     * @param index number of the current series file.
     ***********************************************************************************/
    public void setBufferSeriesIndex(int index) {
        // Outside 4D mode the index is ignored.
        if (isUsing4dROI()) {
            roiBuffer.setSeriesIndex(index);
        }
    }

    /***************************************
     * Store the calculated cluster data with appropriate index
     * 
     * @param crd all cluster data
     * @param index index of the ROI we did the pick
     **************************************/
    public synchronized void setClusterData(ClusterRejectionData crd, int index) {
        // null removes the entry for this index. A second put with the same index replaces the
        // earlier data. Writes go through this synchronized method because HashMap itself is not
        // thread-safe.
        if (crd == null) {
            clusterData.remove(index);
        }else {
            clusterData.put(index, crd);
        }

    }

    /************************************************************************************
     * Change the current ROI
     ***********************************************************************************/
    public void setCurrentROI(int num) {
        this.currentROI = num;
    }

    /************************************************************************************
     * See if there are some ROI changes that should be saved.
     * 
     * @param dirty if true, there will be a need to save the changes.
     ***********************************************************************************/
    public void setDirty(boolean dirty) {
        this.isDirty = dirty;
    }

    /************************************************************************************
     * Make selected cluster of voxels as highlighted
     * 
     * @param bool true if selected, false if not
     * @param roiNum the ROI index to be highlighted
     ***********************************************************************************/
    public void setHighlighted(boolean bool, int roiNum) {
        // roiNum is a bit position in a long, so it must be 0..63.
        long mask = 1L << roiNum;

        if (bool) {
            roiBuffer.addHighlighted(mask);
        }else {
            roiBuffer.removeHighlighted(mask);
        }
    }

    /************************************************************************************
     * Modify the value for kernel size.
     * 
     * @param val the kernel size.
     ***********************************************************************************/
    public void setKernelSize(int val) {
        kernelSize = val;
    }

    /************************************************************************************
     * Set a label.
     * 
     * @param index the index we are updating
     * @param label the label to give to the index
     */
    public void setLabel(int index, String label) {
        setLabel(index, label, true);
    }

    /************************************************************************************
     * Set a label.
     * 
     * @param index the index we are updating
     * @param label the label to give to the index
     * @param notify if true, the label change is announced
     */
    public void setLabel(int index, String label, boolean notify) {
        labels.setLabel(index, label);
        // With notify false the label is stored but labelChanged is not called. Callers making
        // several updates can then notify once at the end.
        if (notify) {
            labelChanged();
        }
    }

    /************************************************************************************
     * Set the working buffer for the labels.
     * 
     * @param buffer the buffer that will be used in working mode.
     ***********************************************************************************/
    public void setLabelBuffer(ByteBuffer buffer) {
        workBuffer = buffer;
    }

    /************************************************************************************
     * Update all labels at the same time
     * 
     * @param data the data holding all the labels
     */
    public void setLabelData(byte[] data) {
        // This always announces the change, unlike setLabel with notify false.
        labels.setData(data);
        labelChanged();
    }

    /************************************************************************************
     * Set the listener.
     * 
     * @param listener the listener which will be used.
     ***********************************************************************************/
    public void setLabelListener(LabelListener listener) {
        this.labelListener = listener;
    }

    /************************************************************************************
     * Set the loaded ROI Volume .
     * 
     * @param vol the volume to be set.
     ***********************************************************************************/
    public void setLoadedROIVolume(Volume vol) {
        loadedROIVolume = vol;
    }

    /************************************************************************************
     * Set the currently selected slice for different acquisition directions.
     * 
     * @param sliceNum the currently selected slice
     * @param sliceDirection the direction of the currently selected slice
     ***********************************************************************************/
    public void setSelectedSlice(int sliceNum, int sliceDirection) {
        // Only 0, 1 and 2 update a stored slice. Any other value stores nothing, but the listener
        // is still notified.
        if (sliceDirection == 0) {
            this.axialSelectedSlice = sliceNum;
        } else if (sliceDirection == 1) {
            this.coronalSelectedSlice = sliceNum;
        }else if (sliceDirection == 2) {
            this.sagittalSelectedSlice = sliceNum;
        }

        if (listener != null) {
            listener.roiSelectionHasChanged();
        }
    }

    /************************************************************************************
     * Set a variable dimension brush.
     * 
     * @param sliceNum the slice we click
     * @param sliceDirection the direction of the slice
     * @param isSmart is the smart brush toggle on?
     * @param min the min intensity of the voxel if we use the smart brush
     * @param max the max intensity of the voxel if we use the smart brush
     * @param paint if paint is true, we paint, if paint is false we remove
     ***********************************************************************************/
    public void setShape(int sliceNum, int sliceDirection, boolean isSmart, double min, double max, boolean paint) {
        // With 0 slices above and 0 below, the brush covers sliceNum only.
        setShape(sliceNum, sliceDirection, isSmart, min, max, paint, 0, 0, false);
    }

    /************************************************************************************
     * Set a variable dimension brush.
     * 
     * @param sliceNum the slice we click
     * @param sliceDirection the direction of the slice
     * @param isSmart is the smart brush toggle on?
     * @param min the min intensity of the voxel if we use the smart brush
     * @param max the max intensity of the voxel if we use the smart brush
     * @param paint if paint is true, we paint, if paint is false we remove
     * @param toolRangeAboveVal number of slices below sliceNum to include, -1 for all
     * @param toolRangeBelowVal number of slices above sliceNum to include, -1 for all
     * @param isEllipse not used
     ***********************************************************************************/
    public void setShape(int sliceNum, int sliceDirection, boolean isSmart, double min, double max, boolean paint, int toolRangeAboveVal, int toolRangeBelowVal,
            boolean isEllipse) {
        int ctrY;
        int ctrX;
        long oldMaskData;
        int offsetY;
        int offset;
        int offsetZ;
        double current;
        int ctrS;
        VolumeData volData = new VolumeData(user);
        // willUseROI runs before any write. All writes below use MASKS[currentROI] as this ROI's
        // bit.
        willUseROI(currentROI);
        ImageBounds bounds;

        int toolRangeAbove = toolRangeAboveVal;
        int toolRangeBelow = toolRangeBelowVal;

        if (sliceDirection == 0) {
            // -1 means no limit. Substituting the full dimension lets the clamp below produce the
            // whole extent.
            if (toolRangeAbove == -1) {
                toolRangeAbove = zDim;
            }

            if (toolRangeBelow == -1) {
                toolRangeBelow = zDim;
            }

            // toolRangeAbove reaches toward lower slice indices and toolRangeBelow toward higher
            // ones. The range is clamped to 0..zDim - 2. With zDim 40, sliceNum 10, above 2 and
            // below 3, the slices are 8..13. With -1 on both sides they are 0..38.
            int sliceMin = Math.max(0, sliceNum - toolRangeAbove);
            int sliceMax = Math.min(zDim - 2, sliceNum + toolRangeBelow);

            // The bounds cover the whole plane across sliceMin..sliceMax, matching the loops
            // below. They are registered with willChangeROI before the first voxel is read.
            bounds = new ImageBounds(0, xDim - 1, 0, yDim - 1, sliceMin, sliceMax);
            willChangeROI(bounds, false, sliceDirection);

            for (ctrS = sliceMin; ctrS <= sliceMax; ctrS++) {
                offsetZ = xDim * yDim * ctrS;
                for (ctrY = 0; ctrY < yDim; ctrY++) {
                    offsetY = xDim * ctrY;
                    for (ctrX = 0; ctrX < xDim; ctrX++) {
                        // Voxels are stored x-fastest: offset = x + xDim * y + xDim * yDim * z.
                        // With xDim 4 and yDim 3, voxel (1, 2, 5) is at 1 + 8 + 60 = 69.
                        offset = ctrX + offsetY + offsetZ;
                        oldMaskData = roiBuffer.getCurrent(offset);
                        // The old mask of every visited voxel goes to the undo clipboard before
                        // any write, whether it changes or not. The clipboard therefore holds one
                        // entry per voxel of the bounds, in loop order. Keep this put
                        // unconditional and ahead of the write if the loops change.
                        undoClipboard.put(oldMaskData);

                        if (isSmart) {
                            current = volData.getValue(ctrX, ctrY, ctrS);

                            if (paint) {
                                // The brush footprint is a per-ROI 2D array indexed x + xDim * y.
                                // A pixel is in the brush when the bit with value 8 is set. The
                                // same footprint is applied on every slice from sliceMin to
                                // sliceMax.
                                if ((axialROIShapeData[currentROI][ctrX + xDim * ctrY] & 8) == 8) {
                                    // Smart paint only touches voxels that do not yet carry this
                                    // ROI and whose intensity is in the inclusive range [min,
                                    // max]. Painted voxels and out-of-range intensities keep their
                                    // masks.
                                    if (((oldMaskData & MASKS[currentROI]) == 0) && (current >= min && current <= max)) {
                                        roiBuffer.putCurrent(offset, oldMaskData | MASKS[currentROI]);
                                    }
                                }
                            }else {// remove
                                if ((axialROIShapeData[currentROI][ctrX + xDim * ctrY] & 8) == 8) {
                                    // Smart erase is the mirror of smart paint. The bit is cleared
                                    // only where it is set and the intensity is within [min, max].
                                    // The AND with the inverted mask keeps the bits of every other
                                    // ROI.
                                    if (((oldMaskData & MASKS[currentROI]) != 0) && (current >= min && current <= max)) {
                                        roiBuffer.putCurrent(offset, oldMaskData & (~MASKS[currentROI]));
                                    }
                                }
                            }
                        }else { // normal, no smart range
                            // Without the smart range, intensity is never read. Every footprint
                            // pixel is set or cleared regardless of its value.
                            if ((axialROIShapeData[currentROI][ctrX + xDim * ctrY] & 8) == 8) {
                                if (paint) {
                                    roiBuffer.putCurrent(offset, oldMaskData | MASKS[currentROI]);
                                }else {
                                    roiBuffer.putCurrent(offset, oldMaskData & (~MASKS[currentROI]));
                                }
                            }
                        }
                    }
                }
            }

        }else if (sliceDirection == 1) {
            if (toolRangeAbove == -1) {
                toolRangeAbove = yDim;
            }

            if (toolRangeBelow == -1) {
                toolRangeBelow = yDim;
            }

            int sliceMin = Math.max(0, sliceNum - toolRangeAbove);
            int sliceMax = Math.min(yDim - 2, sliceNum + toolRangeBelow);

            bounds = new ImageBounds(0, xDim - 1, sliceMin, sliceMax, 0, zDim - 1);
            willChangeROI(bounds, false, sliceDirection);

            // Coronal: the fixed slice is y. ctrY walks z and ctrX walks x, so the footprint is
            // indexed x + xDim * z. The voxel offset is x + xDim * slice + xDim * yDim * z.
            for (ctrS = sliceMin; ctrS <= sliceMax; ctrS++) {
                offsetZ = xDim * ctrS;
                for (ctrY = 0; ctrY < zDim; ctrY++) {
                    offsetY = xDim * yDim * ctrY;
                    for (ctrX = 0; ctrX < xDim; ctrX++) {
                        offset = ctrX + offsetZ + offsetY;
                        oldMaskData = roiBuffer.getCurrent(offset);
                        undoClipboard.put(oldMaskData);

                        if (isSmart) {
                            current = volData.getValue(ctrX, ctrS, ctrY);

                            if (paint) {
                                if ((coronalROIShapeData[currentROI][ctrX + xDim * ctrY] & 8) == 8) {
                                    if (((oldMaskData & MASKS[currentROI]) == 0) && (current >= min && current <= max)) {
                                        roiBuffer.putCurrent(offset, oldMaskData | MASKS[currentROI]);
                                    }
                                }
                            }else {// remove
                                if ((coronalROIShapeData[currentROI][ctrX + xDim * ctrY] & 8) == 8) {
                                    if (((oldMaskData & MASKS[currentROI]) != 0) && (current >= min && current <= max)) {
                                        roiBuffer.putCurrent(offset, oldMaskData & (~MASKS[currentROI]));
                                    }
                                }
                            }
                        }else { // normal, no smart range
                            if ((coronalROIShapeData[currentROI][ctrX + xDim * ctrY] & 8) == 8) {
                                if (paint) {
                                    roiBuffer.putCurrent(offset, oldMaskData | MASKS[currentROI]);
                                }else {
                                    roiBuffer.putCurrent(offset, oldMaskData & (~MASKS[currentROI]));
                                }
                            }
                        }
                    }
                }
            }

        }else {
            if (toolRangeAbove == -1) {
                toolRangeAbove = xDim;
            }

            if (toolRangeBelow == -1) {
                toolRangeBelow = xDim;
            }

            int sliceMin = Math.max(0, sliceNum - toolRangeAbove);
            int sliceMax = Math.min(xDim - 2, sliceNum + toolRangeBelow);

            bounds = new ImageBounds(sliceMin, sliceMax, 0, yDim - 1, 0, zDim - 1);
            willChangeROI(bounds, false, sliceDirection);

            // Sagittal: the fixed slice is x. ctrY walks z and ctrX walks y, so the footprint is
            // indexed y + yDim * z. Intensity is read at (slice, y, z).
            for (ctrS = sliceMin; ctrS <= sliceMax; ctrS++) {
                for (ctrY = 0; ctrY < zDim; ctrY++) {
                    offsetY = xDim * yDim * ctrY;
                    for (ctrX = 0; ctrX < yDim; ctrX++) {
                        offset = ctrS + xDim * ctrX + offsetY;
                        oldMaskData = roiBuffer.getCurrent(offset);
                        undoClipboard.put(oldMaskData);

                        if (isSmart) {
                            current = volData.getValue(ctrS, ctrX, ctrY);

                            if (paint) {
                                if ((sagittalROIShapeData[currentROI][ctrX + yDim * ctrY] & 8) == 8) {
                                    if (((oldMaskData & MASKS[currentROI]) == 0) && (current >= min && current <= max)) {
                                        roiBuffer.putCurrent(offset, oldMaskData | MASKS[currentROI]);
                                    }
                                }
                            }else {// remove
                                if ((sagittalROIShapeData[currentROI][ctrX + yDim * ctrY] & 8) == 8) {
                                    if (((oldMaskData & MASKS[currentROI]) != 0) && (current >= min && current <= max)) {
                                        roiBuffer.putCurrent(offset, oldMaskData & (~MASKS[currentROI]));
                                    }
                                }
                            }
                        }else { // normal, no smart range
                            if ((sagittalROIShapeData[currentROI][ctrX + yDim * ctrY] & 8) == 8) {
                                if (paint) {
                                    roiBuffer.putCurrent(offset, oldMaskData | MASKS[currentROI]);
                                }else {
                                    roiBuffer.putCurrent(offset, oldMaskData & (~MASKS[currentROI]));
                                }
                            }
                        }
                    }
                }
            }

        }

        // finishedChangingROI pairs with the willChangeROI call above. Both it and updateUsedROIs
        // run once, after every slice has been written.
        finishedChangingROI("shape edited", MASKS[currentROI], sliceNum);
        updateUsedROIs(roiBuffer.getUsed());
    }

    /************************************************************************************
     * Define a new shape.
     * 
     * @param sliceNum the slice number
     * @param sliceDirection the direction of the slice
     * @param shape the shape which is painted
     * @param adjustingROI the ROI index we will paint
     ***********************************************************************************/

    public void setShape(int sliceNum, int sliceDirection, ROIShape shape, int adjustingROI) {
        setShape(sliceNum, sliceDirection, shape, adjustingROI, true);
    }

    // paint via the shape tool
    public void setShape(int sliceNum, int sliceDirection, ROIShape shape, int adjustingROI, boolean reset) {
        int ctrY;
        int ctrX;
        long oldMaskData;
        int offsetY;
        int offset;

        // The ROI is marked used before painting, so it counts as used even when the shape covers
        // no voxel.
        roiBuffer.addUsed(MASKS[adjustingROI]);

        ImageBounds bounds;

        int sliceOffset;
        if (sliceDirection == 0) {
            // Only x 0..xDim - 2 and y 0..yDim - 2 are visited, matching these bounds. The last
            // row and column of the slice are never read or written here.
            bounds = new ImageBounds(0, xDim - 2, 0, yDim - 2, sliceNum, sliceNum);
            // With reset true (the default from the four-argument overload), the last
            // willChangeROI argument is false.
            willChangeROI(bounds, false, sliceDirection, false, !reset);

            sliceOffset = xDim * yDim * sliceNum;
            for (ctrY = 0; ctrY < yDim - 1; ctrY++) {
                offsetY = xDim * ctrY;
                for (ctrX = 0; ctrX < xDim - 1; ctrX++) {
                    offset = ctrX + offsetY + sliceOffset;
                    oldMaskData = roiBuffer.getCurrent(offset);
                    undoClipboard.put(oldMaskData);
                    // Inside the shape the ROI bit is set and outside it the bit is cleared.
                    // Within the slice, this ROI ends up exactly matching the shape, while bits of
                    // other ROIs are left as they were.
                    if (shape.transformedShapeContains(ctrX, ctrY)) {
                        roiBuffer.putCurrent(offset, oldMaskData | MASKS[adjustingROI]);
                    }else {
                        roiBuffer.putCurrent(offset, oldMaskData & (~MASKS[adjustingROI]));
                    }
                }
            }
        }else if (sliceDirection == 1) {
            bounds = new ImageBounds(0, xDim - 2, sliceNum, sliceNum, 0, zDim - 2);
            willChangeROI(bounds, false, sliceDirection, false, !reset);

            sliceOffset = xDim * sliceNum;
            for (ctrY = 0; ctrY < zDim - 1; ctrY++) {
                offsetY = xDim * yDim * ctrY;
                for (ctrX = 0; ctrX < xDim - 1; ctrX++) {
                    offset = ctrX + sliceOffset + offsetY;
                    oldMaskData = roiBuffer.getCurrent(offset);
                    undoClipboard.put(oldMaskData);
                    // The shape is tested in in-plane coordinates: (x, z) here for coronal, and
                    // (y, z) below for sagittal.
                    if (shape.transformedShapeContains(ctrX, ctrY)) {
                        roiBuffer.putCurrent(offset, oldMaskData | MASKS[adjustingROI]);
                    }else {
                        roiBuffer.putCurrent(offset, oldMaskData & (~MASKS[adjustingROI]));
                    }
                }
            }
        }else {
            bounds = new ImageBounds(sliceNum, sliceNum, 0, yDim - 2, 0, zDim - 2);
            willChangeROI(bounds, false, sliceDirection, false, !reset);
            for (ctrY = 0; ctrY < zDim - 1; ctrY++) {
                offsetY = xDim * yDim * ctrY;
                for (ctrX = 0; ctrX < yDim - 1; ctrX++) {
                    offset = sliceNum + xDim * ctrX + offsetY;
                    oldMaskData = roiBuffer.getCurrent(offset);
                    undoClipboard.put(oldMaskData);
                    if (shape.transformedShapeContains(ctrX, ctrY)) {
                        roiBuffer.putCurrent(offset, oldMaskData | MASKS[adjustingROI]);
                    }else {
                        roiBuffer.putCurrent(offset, oldMaskData & (~MASKS[adjustingROI]));
                    }
                }
            }
            
        }
        finishedChangingROI("shape edited", MASKS[adjustingROI], sliceNum);
        updateUsedROIs(roiBuffer.getSelected());

    }
}
