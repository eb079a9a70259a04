package edu.garsalio.ric.roi;

import edu.garsalio.ric.utilities.ProgressBar;
import edu.garsalio.ric.utilities.ProgressBarListener;
import edu.garsalio.ric.volume.Coordinate;
import edu.garsalio.ric.volume.Volume;
import java.nio.ByteBuffer;

/**
 * Per-voxel ROI edits on one byte mask. Each voxel has one byte at index x + xDim*y + xDim*yDim*z,
 * and each bit of that byte is one of up to 8 ROIs.
 */
public class ROIManager implements ROIMaskManager {

    //Public members
    public boolean hasUndo, hasRedo, isDirty, editingDisabled;

    //Private members
    private byte usedROIs, selectedROIs;
    private int xDim, yDim, zDim, currentROI, undoXMin, undoXMax, undoYMin, undoYMax, undoZMin, undoZMax;
    private int[] xyBuffer, xzBuffer, yzBuffer;
    private ByteBuffer maskBuffer;
    private ROIManagerROI[] rois;
    private ROIManagerUser user;
    private ProgressBarListener pbListener;
    private ROIClipboard undoClipboard;

    /**
     * Bit masks for ROI 0..7, so currentROI must stay in 0..7. Bit 7 is (byte) 0x80, which is
     * negative as a byte, so masks are only ever combined with & and |.
     */
    public static final byte[] storedMask = {(byte) (1 << 0), (byte) (1 << 1), (byte) (1 << 2), (byte) (1 << 3),
                                             (byte) (1 << 4), (byte) (1 << 5), (byte) (1 << 6), (byte) (1 << 7)};

    /**
     * Mirrors the voxels of the selected ROIs inside the box across an axis line and ORs the
     * mirror image into the current ROI. The work runs on a new thread, so this returns before the
     * mask changes; editingDisabled stays true while it runs.
     */
    public void doReflection(int xMin, int xMax, int yMin, int yMax, int zMin, int zMax,
                             int sliceDirection, int axis, final boolean isVertical) {
        // sliceDirection: 0 = xy plane, 1 = xz plane, 2 = yz plane

        final int thisSliceDirection = sliceDirection;
        // The parameters are copied into finals so the anonymous Runnable can read them.
        final int thisAxis = axis;
        final int thisXMin = xMin, thisXMax = xMax;
        final int thisYMin = yMin, thisYMax = yMax;
        final int thisZMin = zMin, thisZMax = zMax;

        (new Thread(new Runnable() {
            public void run() {
                // The progress bar is shown only when the current undo bounds span more than one
                // voxel on every axis. Its range is 0..zDim for every slice direction.
                boolean showProgress = (undoXMin != undoXMax) && (undoYMin != undoYMax) && (undoZMin != undoZMax);
                ProgressBar bar = null;
                if (showProgress) {
                    bar = new ProgressBar(pbListener, "Reflecting ROI");
                    bar.init(0, 0, zDim);
                }

                // makeROIFileBuffer is expected to set maskBuffer. If it is still null, there is
                // nothing to edit, so this returns.
                if (maskBuffer == null) {
                    user.makeROIFileBuffer();
                    if (maskBuffer == null) return; //couldn't make buffers
                }

                //Initialize operation if necessary
                if ((usedROIs & storedMask[currentROI]) == 0) {
                    // The first edit to an ROI marks it used and initializes it, so later edits
                    // skip initCurrentROI.
                    usedROIs |= storedMask[currentROI];
                    initCurrentROI();
                }

                int[] buffer = null;
                if (thisSliceDirection == 0) buffer = xyBuffer;
                else if (thisSliceDirection == 1) buffer = xzBuffer;
                else if (thisSliceDirection == 2) buffer = yzBuffer;

                // The buffer is cleared once only. Each slice rewrites every cell its mirror range
                // reaches, and the second pass only reads cells inside that range.
                for (int i = 0; i < buffer.length; i++)
                  buffer[i] = 0;
                // A new edit makes the mask unsaved and undoable, and discards any redo.
                isDirty = hasUndo = true;
                hasRedo = false;
                editingDisabled = true;

                if (!user.isShowingROI()) user.setShowROIEdge(true);

                try {
                    if (thisSliceDirection == 0) {
                        //Set dimensions of stored part of reflection
                        setUndoDimensions(thisXMin, thisXMax, thisYMin, thisYMax, thisZMin, thisZMax, 0);

                        //Save old selected rois part
                        undoClipboard.initializePutting();

                        int z, zOffset, y, yOffset, x;
                        int xMirror, yMirror, dataPoint;
                        byte byteToMove;
                        // Two passes per slice: the mirror image is first built in the 2D buffer,
                        // then merged. Writing straight into the mask would let voxels that were
                        // just reflected be read again as source voxels later in the same slice.
                        for (z = thisZMin; z <= thisZMax; z++) {
                            zOffset = xDim * yDim * z;
                            if (showProgress) bar.setValue(z);
                            for (y = thisYMin; y <= thisYMax; y++) {
                                yOffset = y * xDim;
                                for (x = thisXMin; x <= thisXMax; x++) {

                                    // Checked on every voxel so closing stops a long reflection at
                                    // once. The mask may then be left partly written.
                                    if (user.isClosing()) throw new KillException(); //Terminate reflection

                                    //Save data before reflecting
                                    dataPoint = zOffset + yOffset + x;
                                    byteToMove = maskBuffer.get(dataPoint);
                                    // Undo bytes are put in loop order: z, then y, then x for the
                                    // xy plane, y, z, x for xz, and x, z, y for yz.
                                    // setUndoDimensions is given the slice direction so the bytes
                                    // can be laid back in that order.
                                    undoClipboard.put(byteToMove);

                                    //1st buffer reflected part of image
                                    if (isVertical) {
                                        // The mirror is x' = 2*axis - x. For example, axis 10 and
                                        // x 7 give 13.
                                        xMirror = -x + thisAxis;
                                        xMirror += thisAxis;

                                        // -1 means "outside the volume, skip". The last column
                                        // (xDim - 1) is excluded, matching the dim - 2 bounds used
                                        // for undo elsewhere.
                                        if ((xMirror < 0) || (xMirror >= xDim - 1))
                                            xMirror = -1;

                                        if ((xMirror != -1) && ((byteToMove & selectedROIs) != 0))
                                            buffer[yOffset + xMirror] = 1;
                                        else if (xMirror != -1)
                                            buffer[yOffset + xMirror] = 0;
                                    }
                                    else {
                                        yMirror = -y + thisAxis;
                                        yMirror += thisAxis;

                                        // For an in-range row, the row number is turned into a
                                        // buffer offset. The xy buffer rows are xDim long, for
                                        // example row 3 becomes 3*xDim.
                                        if ((yMirror < 0) || (yMirror >= yDim - 1))
                                            yMirror = -1;
                                        else yMirror *= xDim;

                                        if ((yMirror != -1) && ((byteToMove & selectedROIs) != 0))
                                            buffer[yMirror + x] = 1;
                                        else if (yMirror != -1)
                                            buffer[yMirror + x] = 0;
                                    }
                                }
                            }

                            //2nd add reflected part onto image
                            for (y = thisYMin; y <= thisYMax; y++) {
                                yOffset = y * xDim;

                                for (x = thisXMin; x <= thisXMax; x++) {

                                    if (user.isClosing()) throw new KillException(); //Terminate reflection

                                    dataPoint = zOffset + yOffset + x;
                                    byteToMove = maskBuffer.get(dataPoint);

                                    if (buffer[yOffset + x] == 1) {
                                        // Merging only sets the current ROI's bit and never clears
                                        // bits, so reflection can only add to the ROI.
                                        maskBuffer.put(dataPoint, (byte) (byteToMove | storedMask[currentROI]));
                                    }
                                }
                            }
                        }
                    }
                    else if (thisSliceDirection == 1) {
                        setUndoDimensions(thisXMin, thisXMax, thisYMin, thisYMax, thisZMin, thisZMax, 1);

                        //Save old selected rois part
                        undoClipboard.initializePutting();

                        int y, yOffset, z, zOffset, x;
                        int xMirror, zMirror, dataPoint;
                        byte byteToMove;
                        for (y = thisYMin; y <= thisYMax; y++) {
                            yOffset = xDim * y;
                            if (showProgress) bar.setValue(y);
                            for (z = thisZMin; z <= thisZMax; z++) {
                                zOffset = z * yDim * xDim;
                                for (x = thisXMin; x <= thisXMax; x++) {

                                    if (user.isClosing()) throw new KillException(); //Terminate reflection

                                    //Save data before reflecting
                                    dataPoint = zOffset + yOffset + x;
                                    byteToMove = maskBuffer.get(dataPoint);
                                    undoClipboard.put(byteToMove);

                                    //1st buffer reflected part of image
                                    if (isVertical) {
                                        xMirror = -x + thisAxis;
                                        xMirror += thisAxis;

                                        if ((xMirror < 0) || (xMirror >= xDim - 1))
                                            xMirror = -1;

                                        if ((xMirror != -1) && ((byteToMove & selectedROIs) != 0))
                                            buffer[z * xDim + xMirror] = 1;
                                        else if (xMirror != -1)
                                            buffer[z * xDim + xMirror] = 0;
                                    }
                                    else {
                                        // The xz buffer is indexed z*xDim + x, so the mirrored z
                                        // is scaled by xDim.
                                        zMirror = -z + thisAxis;
                                        zMirror += thisAxis;

                                        if ((zMirror < 0) || (zMirror >= zDim - 1))
                                            zMirror = -1;
                                        else zMirror *= xDim;

                                        if ((zMirror != -1) && ((byteToMove & selectedROIs) != 0))
                                            buffer[zMirror + x] = 1;
                                        else if (zMirror != -1)
                                            buffer[zMirror + x] = 0;
                                    }
                                }
                            }

                            //2nd add reflected part onto image
                            for (z = thisZMin; z <= thisZMax; z++) {
                                zOffset = z * yDim * xDim;

                                for (x = thisXMin; x <= thisXMax; x++) {

                                    if (user.isClosing()) throw new KillException(); //Terminate reflection

                                    // yOffset is still the outer loop's row, which is the row this
                                    // xz slice lies in.
                                    dataPoint = zOffset + yOffset + x;
                                    byteToMove = maskBuffer.get(dataPoint);

                                    if (buffer[z * xDim + x] == 1) {
                                        maskBuffer.put(dataPoint, (byte) (byteToMove | storedMask[currentROI]));
                                    }
                                }
                            }
                        }
                    }
                    else if (thisSliceDirection == 2) {
                        setUndoDimensions(thisXMin, thisXMax, thisYMin, thisYMax, thisZMin, thisZMax, 2);

                        //Save old selected rois part
                        undoClipboard.initializePutting();

                        int x, y, yMirror, z, zOffset, zMirror, dataPoint;
                        byte byteToMove;
                        for (x = thisXMin; x <= thisXMax; x++) {
                            if (showProgress) bar.setValue(x);
                            for (z = thisZMin; z <= thisZMax; z++) {
                                zOffset = z * yDim * xDim;
                                for (y = thisYMin; y <= thisYMax; y++) {

                                    if (user.isClosing()) throw new KillException(); //Terminate reflection

                                    //Save data before reflecting
                                    dataPoint = zOffset + y * xDim + x;
                                    byteToMove = maskBuffer.get(dataPoint);
                                    undoClipboard.put(byteToMove);

                                    //1st buffer reflected part of image
                                    if (isVertical) {
                                        yMirror = -y + thisAxis;
                                        yMirror += thisAxis;

                                        if ((yMirror < 0) || (yMirror >= yDim - 1))
                                            yMirror = -1;

                                        if ((yMirror != -1) && ((byteToMove & selectedROIs) != 0))
                                            buffer[z * yDim + yMirror] = 1;
                                        else if (yMirror != -1)
                                            buffer[z * yDim + yMirror] = 0;
                                    }
                                    else {
                                        // The yz buffer is indexed z*yDim + y, so the mirrored z
                                        // is scaled by yDim.
                                        zMirror = -z + thisAxis;
                                        zMirror += thisAxis;

                                        if ((zMirror < 0) || (zMirror >= zDim - 1))
                                            zMirror = -1;
                                        else zMirror *= yDim;

                                        if ((zMirror != -1) && ((byteToMove & selectedROIs) != 0))
                                            buffer[zMirror + y] = 1;
                                        else if (zMirror != -1)
                                            buffer[zMirror + y] = 0;
                                    }
                                }
                            }

                            //2nd add reflected part onto image
                            for (z = thisZMin; z <= thisZMax; z++) {
                                zOffset = z * yDim * xDim;

                                for (y = thisYMin; y <= thisYMax; y++) {

                                    if (user.isClosing()) throw new KillException(); //Terminate reflection

                                    // x is the outer loop's column, which is the yz slice being
                                    // merged.
                                    dataPoint = zOffset + y * xDim + x;
                                    byteToMove = maskBuffer.get(dataPoint);

                                    if (buffer[z * yDim + y] == 1) {
                                        maskBuffer.put(dataPoint, (byte) (byteToMove | storedMask[currentROI]));
                                    }
                                }
                            }
                        }
                    }

                    if (showProgress) bar.setValue(bar.getMax());

                    undoClipboard.finishPutting();
                    editingDisabled = false;
                    user.roiHasChanged(rois[currentROI], "reflected");
                }
                catch (KillException e) {
                    // When killed, no error dialog is shown and roiHasChanged is not called.
                    // finishPutting is also skipped, but editing is re-enabled.
                    System.err.println("Error accessing work files!");
                    System.err.println("Exception: " + e.getMessage());
                    if (Volume.PRINT_STACK_TRACES) e.printStackTrace(System.err);
                    if (bar != null) bar.setValue(bar.getMax());
                    editingDisabled = false;
                }
                catch (Exception e) {
                    // On any other failure, the user is told and listeners are sent roiHasChanged
                    // with a null action.
                    System.err.println("Error accessing work files!");
                    System.err.println("Exception: " + e.getMessage());
                    if (Volume.PRINT_STACK_TRACES) e.printStackTrace(System.err);
                    if (bar != null) bar.setValue(bar.getMax());
                    user.showErrorDialog("Problem accessing work files!", "Image Operation Failed");
                    editingDisabled = false;
                    user.roiHasChanged(rois[currentROI], null);
                }
            }
        })).start();
    }

    /**
     * Adds a box or sphere to the current ROI, limited to one plane through the coordinate. This
     * runs on the caller's thread, unlike doReflection. If neither isBox nor isSphere is set, only
     * the undo state changes.
     */
    public void addShape2D(Coordinate coordinate, int visible, int boxLength, int boxWidth, int boxThickness,
            double sphereRadius, boolean isBox, boolean isSphere) {
        if (maskBuffer == null) {
            user.makeROIFileBuffer();
            if (maskBuffer == null) return; //couldn't make buffer
        }

        //Initialize operation if necessary
        if ((usedROIs & storedMask[currentROI]) == 0) {
            usedROIs |= storedMask[currentROI];
            initCurrentROI();
        }

        // Other clipboards' undo state is dropped before this edit becomes the one to undo.
        user.resetAllClipboardsUndo();
        isDirty = true;
        hasUndo = true;
        hasRedo = false;

        try {
            undoClipboard.initializePutting();

            int xMin, xMax, yMin, yMax, zMin, zMax;
            editingDisabled = true;

            if (isBox) {

                // The box covers exactly boxLength offsets. Length 5: round(2.5) = 3, so xMin = -3
                // and xMax = 1, giving 5 values. Length 4: xMin = -2 and xMax = 1.
                xMin = -(int) Math.round(boxLength / 2.0);
                yMin = -(int) Math.round(boxWidth / 2.0);
                zMin = -(int) Math.round(boxThickness / 2.0);
                xMax = boxLength + xMin - 1;
                yMax = boxWidth + yMin - 1;
                zMax = boxThickness + zMin - 1;

                int dataPoint = 0;
                byte byteToMove;
                double dx, dy, dz;

                // visible picks the plane: 0 is xy at zInt, 1 is xz at yInt, 2 is yz at xInt.
                if (visible == 0) {
                    setUndoDimensions(0, xDim - 2, 0, yDim - 2, coordinate.zInt, coordinate.zInt, visible);

                    // Every voxel of the plane, except the last row and column, is saved and
                    // written back, so the undo copy covers the whole plane and not just the
                    // shape.
                    for (int y = 0; y < yDim - 1; y++) {
                        for (int x = 0; x < xDim - 1; x++) {
                            dataPoint = x + xDim * y + xDim * yDim * coordinate.zInt;
                            //Save data before adding the shape
                            byteToMove = maskBuffer.get(dataPoint);
                            undoClipboard.put(byteToMove);

                            dx = coordinate.xInt - x;
                            dy = coordinate.yInt - y;
                            dz = 0;
                            // dx is coordinate - x, so a positive offset lies before the centre.
                            // The fixed axis has offset 0, so the box only shows when that axis's
                            // range includes 0; a thickness of 0 draws nothing.
                            if (dx >= xMin && dx <= xMax && dy >= yMin && dy <= yMax && dz >= zMin && dz <= zMax) {
                                byteToMove = (byte) (byteToMove | storedMask[currentROI]);
                            }
                            maskBuffer.put(dataPoint, byteToMove);
                        }
                    }
                }
                else if (visible == 1) {
                    setUndoDimensions(0, xDim - 2, coordinate.yInt, coordinate.yInt, 0, zDim - 2, visible);

                    for (int z = 0; z < zDim - 1; z++) {
                        for (int x = 0; x < xDim - 1; x++) {
                            dataPoint = x + xDim * coordinate.yInt + xDim * yDim * z;
                            //Save data before adding the shape
                            byteToMove = maskBuffer.get(dataPoint);
                            undoClipboard.put(byteToMove);

                            dx = coordinate.xInt - x;
                            dy = 0;
                            dz = coordinate.zInt - z;
                            if (dx >= xMin && dx <= xMax && dy >= yMin && dy <= yMax && dz >= zMin && dz <= zMax) {
                                byteToMove = (byte) (byteToMove | storedMask[currentROI]);
                            }
                            maskBuffer.put(dataPoint, byteToMove);
                        }
                    }
                }
                else if (visible == 2) {
                    setUndoDimensions(coordinate.xInt, coordinate.xInt, 0, yDim - 2, 0, zDim - 2, visible);

                    for (int z = 0; z < zDim - 1; z++) {
                        for (int y = 0; y < yDim - 1; y++) {
                            dataPoint = coordinate.xInt + xDim * y + xDim * yDim * z;
                            //Save data before adding the shape
                            byteToMove = maskBuffer.get(dataPoint);
                            undoClipboard.put(byteToMove);

                            dx = 0;
                            dy = coordinate.yInt - y;
                            dz = coordinate.zInt - z;
                            if (dx >= xMin && dx <= xMax && dy >= yMin && dy <= yMax && dz >= zMin && dz <= zMax) {
                                byteToMove = (byte) (byteToMove | storedMask[currentROI]);
                            }
                            maskBuffer.put(dataPoint, byteToMove);
                        }
                    }
                }
            }
            else if (isSphere) {
                Coordinate thisCoordinate = new Coordinate();
                Coordinate pixelCoordinate = new Coordinate();
                Volume volume = user.getBaseVolume();
                double xPixelDim = volume.getXSize();
                double yPixelDim = volume.getYSize();
                double zPixelDim = volume.getZSize();
                // The centre and pixels are scaled by voxel size, so sphereRadius is in physical
                // units rather than voxels.
                thisCoordinate.setValues(coordinate.xInt * xPixelDim, coordinate.yInt * yPixelDim, coordinate.zInt * zPixelDim);
                double radius = sphereRadius;

                int dataPoint = 0;
                byte byteToMove;
                if (visible == 0) {
                    setUndoDimensions(0, xDim - 2, 0, yDim - 2, coordinate.zInt, coordinate.zInt, visible);

                    for (int y = 0; y < yDim - 1; y++) {
                        for (int x = 0; x < xDim - 1; x++) {
                            dataPoint = x + xDim * y + xDim * yDim * coordinate.zInt;
                            //Save data before adding the shape
                            byteToMove = maskBuffer.get(dataPoint);
                            undoClipboard.put(byteToMove);

                            pixelCoordinate.setValues(x * xPixelDim, y * yPixelDim, coordinate.zInt * zPixelDim);
                            // Membership is tested at voxel corners in physical space, and a
                            // distance equal to the radius counts as inside.
                            if (thisCoordinate.distance(pixelCoordinate) <= radius) {
                                byteToMove = (byte) (byteToMove | storedMask[currentROI]);
                            }
                            maskBuffer.put(dataPoint, byteToMove);
                        }
                    }
                }
                else if (visible == 1) {
                    setUndoDimensions(0, xDim - 2, coordinate.yInt, coordinate.yInt, 0, zDim - 2, visible);

                    for (int z = 0; z < zDim - 1; z++) {
                        for (int x = 0; x < xDim - 1; x++) {
                            dataPoint = x + xDim * coordinate.yInt + xDim * yDim * z;
                            //Save data before adding the shape
                            byteToMove = maskBuffer.get(dataPoint);
                            undoClipboard.put(byteToMove);

                            pixelCoordinate.setValues(x * xPixelDim, coordinate.yInt * yPixelDim, z * zPixelDim);
                            if (thisCoordinate.distance(pixelCoordinate) <= radius) {
                                byteToMove = (byte) (byteToMove | storedMask[currentROI]);
                            }
                            maskBuffer.put(dataPoint, byteToMove);
                        }
                    }
                }
                else if (visible == 2) {
                    setUndoDimensions(coordinate.xInt, coordinate.xInt, 0, yDim - 2, 0, zDim - 2, visible);

                    for (int z = 0; z < zDim - 1; z++) {
                        for (int y = 0; y < yDim - 1; y++) {
                            dataPoint = coordinate.xInt + xDim * y + xDim * yDim * z;
                            //Save data before adding the shape
                            byteToMove = maskBuffer.get(dataPoint);
                            undoClipboard.put(byteToMove);

                            pixelCoordinate.setValues(coordinate.xInt * xPixelDim, y * yPixelDim, z * zPixelDim);
                            if (thisCoordinate.distance(pixelCoordinate) <= radius) {
                                byteToMove = (byte) (byteToMove | storedMask[currentROI]);
                            }
                            maskBuffer.put(dataPoint, byteToMove);
                        }
                    }
                }
            }

            // Listeners are told only on success; on failure, finishPutting is skipped as well.
            undoClipboard.finishPutting();
            editingDisabled = false;
            user.roiHasChanged(rois[currentROI], "added");
        }
        catch (Exception e) {
            System.err.println("Error accessing work files!");
            System.err.println("Exception: " + e.getMessage());
            if (Volume.PRINT_STACK_TRACES) e.printStackTrace(System.err);
            editingDisabled = false;
            user.showErrorDialog("Problem accessing work files!", "Image Operation Failed");
        }
    }

    /**
     * Thrown only to abort a reflection when the user is closing. As an inner class, it keeps a
     * reference to its ROIManager.
     */
    class KillException extends Exception {
        private static final long serialVersionUID = 1L;

        public KillException() { }
        public KillException(KillException e) { super(e); }
        /**
         * From the no-argument constructor, the message is "Process killed! null", because string
         * concatenation prints a null message as "null".
         */
        @Override
        public String getMessage() { return "Process killed! " + super.getMessage(); }
    }
}
