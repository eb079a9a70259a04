package edu.garsalio.ric.roi;

import edu.garsalio.ric.utilities.ProgressBar;
import edu.garsalio.ric.utilities.ProgressBarListener;
import edu.garsalio.ric.volume.Coordinate;
import edu.garsalio.ric.volume.Volume;
import edu.garsalio.ric.volume.VoxelDimensions;
import java.awt.Shape;
import java.nio.ByteBuffer;

/**
 * Keeps an eight-ROI bit mask over the base volume and applies paste, load and import to it,
 * recording the previous bytes in an undo clipboard. Long operations run on their own thread.
 */
public class ROIManager implements ROIMaskManager {

    public boolean isDirty;
    /**
     * Set while a paste, load or import writes the mask, and cleared when it ends, whether it
     * finished, aborted or failed.
     */
    public boolean editingDisabled;
    
    public boolean hasUndo;
    public boolean hasRedo;
    
    private byte selectedROIs;
    
    private int xDim, yDim, zDim;
    
    /**
     * The current ROI, can be any of the valid ROIs (0-7).
     */
    private int currentROI;
    
    private ByteBuffer maskBuffer;
    private ROIManagerROI[] rois;
    private ROIManagerUser user;
    private ProgressBarListener pbListener;
    
    private ROIClipboard undoClipboard;
    private ROIClipboard editClipboard;
    
    /**
     * The bit for ROI i is storedMask[i], so one mask byte records membership in all eight ROIs at
     * once.
     */
    public final static byte[] storedMask = new byte[] {(byte) 1, (byte) 2,
            (byte) 4, (byte) 8, (byte) 16, (byte) 32, (byte) 64, (byte) 128};
    
    
    
    
    /**
     * Thrown from the worker loops when the user side is closing, to leave the nested loops at
     * once and skip the normal finish steps.
     */
    class KillException extends Exception {
        
        private static final long serialVersionUID = 1L;

        public KillException() {
            super();
        }

        public KillException(KillException ke) {
            super(ke);
        }
        
        @Override
        public String getMessage() {
            // Prefixes every message, including one built through the copy constructor.
            return "Process killed! " + super.getMessage();
        }
    }

    
    /**
     * Pastes the edit clipboard into the mask by ORing its bits. A volume copy is resampled to the
     * base voxel size on a background thread; a slice copy is written into the current main slice
     * on the calling thread.
     */
    public void paste() {
        editClipboard.initializeGetting();
        // ByteBuffer.clear() only resets position and limit; the mask contents stay, and every
        // access below uses absolute indices.
        maskBuffer.clear();
        user.resetAllClipboardsUndo();
        isDirty = true;
        // A paste is always undoable and discards any redo.
        hasUndo = true;
        hasRedo = false;
        undoClipboard.initializePutting();
        if (!editClipboard.isSliceCopy()) {
            new Thread(new Runnable() {
                public void run() {
                    editingDisabled = true;
                    int x = editClipboard.getX();
                    int y = editClipboard.getY();
                    int z = editClipboard.getZ();
                    double xSize = editClipboard.getXSize();
                    double ySize = editClipboard.getYSize();
                    double zSize = editClipboard.getZSize();
                    double baseXSize = user.getBaseVolume().getXSize();
                    double baseYSize = user.getBaseVolume().getYSize();
                    double baseZSize = user.getBaseVolume().getZSize();
                    double xRatio = baseXSize / xSize;
                    double yRatio = baseYSize / ySize;
                    double zRatio = baseZSize / zSize;
                    double zZoomRatio;
                    double zLocation = 0;
                    double tmpZLocation = 0;
                    double yLocation = 0;
                    double xLocation = 0;
                    byte[] passBuffer = new byte[x * y];
                    byte value;
                    int xIndex;
                    int yIndex;
                    int zIndex;
                    Coordinate coord, worldOrigin;
                    boolean worldMode = user.isWorldMode();
                    coord = editClipboard.getOrigin();
                    worldOrigin = user.getWorldOrigin();
                    // Inclusive undo ranges matching the loops, which stop one short of each
                    // dimension; the last row, column and slice are never written.
                    setUndoDimensions(0, xDim - 2, 0, yDim - 2, 0, zDim - 2, 0);
                    ProgressBar pb = new ProgressBar(pbListener, "Pasting ROI");
                    try {
                        if (worldMode) {
                            if (zRatio < 1) {
                                zZoomRatio = zRatio;
                                tmpZLocation = coord.zDbl * zSize
                                        - worldOrigin.zDbl * baseZSize;
                                zLocation = Math.round(tmpZLocation) / -baseZSize;
                                yLocation = coord.yDbl * ySize
                                        - worldOrigin.yDbl * baseYSize;
                                yLocation /= ySize;
                                xLocation = coord.xDbl * xSize
                                        - worldOrigin.xDbl * baseXSize;
                                xLocation /= xSize;
                                tmpZLocation = Integer.MIN_VALUE;
                                pb.init(0, 0, zDim);
                                // The start slice is the clipboard's world offset, rounded and
                                // converted to base slices, with its sign flipped. It can be
                                // negative; those leading iterations still read clipboard slices
                                // to keep the stream aligned, but write nothing.
                                for (zIndex = (int) zLocation; zIndex < zDim - 1;
                                        zIndex++) {
                                    // A new clipboard slice is read only when the rounded
                                    // clipboard position advances, so one coarse clipboard slice
                                    // is reused for several base slices. With zZoomRatio 0.5,
                                    // reads happen at zIndex 0, 1, 3 and 5, since Math.round(0.5)
                                    // is 1.
                                    if ((int)
                                            Math.round(zIndex * zZoomRatio)
                                                    > tmpZLocation)
                                        editClipboard.get(passBuffer);
                                    tmpZLocation = Math.round(
                                            zIndex * zZoomRatio);
                                    pb.setValue(Math.max(0, zIndex));
                                    // If we are above the data, do nothing
                                    if (zIndex < 0) continue;
                                    for (yIndex = 0; yIndex < yDim - 1;
                                            yIndex++) {
                                        for (xIndex = 0; xIndex < xDim - 1;
                                                xIndex++) {
                                            // Checked per voxel so a paste stops promptly when the
                                            // user side reports closing; the KillException skips
                                            // the finish calls below.
                                            if (user.isClosing())
                                                throw new KillException();

                                            // The mask is stored x-fastest: index = x + xDim*y +
                                            // xDim*yDim*z. With xDim 10 and yDim 10, voxel (2, 3,
                                            // 1) is at 132.
                                            int index = xIndex +
                                                xDim * yIndex +
                                                (xDim * yDim) * zIndex;
                                            byte b = maskBuffer.get(
                                                    index);
                                            undoClipboard.put(b);
                                            int yL = (int)
                                                Math.round(
                                                    (yLocation +
                                                    yIndex * yRatio));
                                            // xL is the clipboard column sampled for base column
                                            // xIndex: the origin offset plus xIndex scaled by the
                                            // base-to-clipboard voxel size ratio. With base 1 mm,
                                            // clipboard 2 mm and xLocation 3, xIndex 4 maps to
                                            // column 5.
                                            int xL = (int)
                                                Math.round(
                                                    (xLocation +
                                                    xIndex * xRatio));
                                            // Origin offsets can be negative, so both ends are
                                            // checked. Voxels outside the clipboard get 0 and keep
                                            // their existing bits.
                                            if (xL < x &&
                                                    xL >= 0 && yL < y &&
                                                    yL >= 0) {
                                                value = passBuffer[yL *
                                                        x + xL];
                                            } else {
                                                value = 0;
                                            }
                                            // OR merges the pasted bits into the existing byte, so
                                            // a paste adds to ROIs and never clears a voxel.
                                            maskBuffer.put(index, (
                                                     byte)(b | value));
                                        }
                                    }
                                }
                            } else {
                                // Here clipboard slices are at least as fine as base slices, so
                                // the loop runs over clipboard slices and maps each one to a base
                                // slice. Several may land on the same base slice, and all of them
                                // are ORed into it.
                                zZoomRatio = 1 / zRatio;
                                zLocation = (coord.zDbl * zSize -
                                        worldOrigin.zDbl * baseZSize) /
                                        baseZSize;
                                yLocation = (coord.yDbl * ySize -
                                        worldOrigin.yDbl * baseYSize) /
                                        ySize;
                                xLocation = (coord.xDbl * xSize -
                                        worldOrigin.xDbl * baseXSize) /
                                        xSize;
                                int zLocAtMain = Integer.MIN_VALUE;
                                pb.init(0, 0, z);
                                boolean load = false;
                                for (zIndex = 0; zIndex < z; zIndex++) {
                                    // load is true only for the first clipboard slice that maps to
                                    // a given base slice, so the undo stream holds each base slice
                                    // once. With zZoomRatio 0.5 and zLocation 0, clipboard slices
                                    // 0 to 3 map to base slices 0, 1, 1 and 2, and load is true at
                                    // 0, 1 and 3.
                                    load = (int)
                                            Math.round(
                                                zIndex * zZoomRatio
                                                - zLocation)
                                                    > zLocAtMain;
                                    zLocAtMain = (int) Math.round(
                                            zIndex * zZoomRatio -
                                            zLocation);
                                    // Read before the range checks below, so skipped slices are
                                    // still consumed and the next read stays in step with zIndex.
                                    editClipboard.get(passBuffer);
                                    pb.setValue(Math.max(0, zIndex));
                                    if (zLocAtMain >= zDim - 1)
                                        continue;
                                    // If we are above the data, do nothing
                                    if (zLocAtMain < 0)
                                        continue;
                                    if (zIndex < 0)
                                        continue;
                                    for (yIndex = 0; yIndex < yDim - 1;
                                            yIndex++) {
                                        for (xIndex = 0; xIndex < xDim - 1;
                                                xIndex++) {
                                            if (user.isClosing())
                                                throw new KillException();

                                            int index = xIndex + xDim *
                                                yIndex +
                                                (xDim * yDim) *
                                                zLocAtMain;
                                            byte b = maskBuffer.get(
                                                    index);
                                            if (load)
                                                undoClipboard.put(b);
                                            int yL = (int)
                                                Math.round(
                                                    (yLocation +
                                                    yIndex * yRatio));
                                            int xL = (int)
                                                Math.round(
                                                    (xLocation +
                                                    xIndex * xRatio));
                                            
                                            if (xL < x &&
                                                    xL >= 0 && yL < y &&
                                                    yL >= 0) {
                                                value = passBuffer[yL *
                                                        x + xL];
                                            } else {
                                                value = 0;
                                            }
                                            
                                            maskBuffer.put(index, (
                                                    byte)(b | value));
                                        }
                                    }
                                }

                            }
                        } else {
                            // Not in world mode: clipboard is aligned to the index origin
                            if (zRatio < 1) {
                                zZoomRatio = zRatio;
                                tmpZLocation = -1;
                                pb.init(0, 0, zDim);
                                for (zIndex = 0; zIndex < zDim - 1; zIndex++) {
                                    if ((int)
                                            Math.round(zIndex * zZoomRatio)
                                                > tmpZLocation) {
                                        editClipboard.get(passBuffer);
                                    }
                                    tmpZLocation = (int)
                                        Math.round(zIndex * zZoomRatio);
                                    pb.setValue(zIndex);
                                    for (yIndex = 0; yIndex < yDim - 1;
                                            yIndex++) {
                                        for (xIndex = 0; xIndex < xDim - 1;
                                                xIndex++) {
                                            if (user.isClosing())
                                                throw new KillException();

                                            int index = xIndex + xDim *
                                                yIndex +
                                                (xDim * yDim) * zIndex;
                                            byte b = maskBuffer.get(
                                                    index);
                                            undoClipboard.put(b);
                                            int yL = (int)
                                                Math.round((yLocation +
                                                    yIndex * yRatio));
                                            int xL = (int)
                                                Math.round(
                                                    (xLocation +
                                                    xIndex * xRatio));
                                            // Non-world paste keeps xLocation and yLocation at 0,
                                            // so with positive voxel sizes xL and yL cannot be
                                            // negative, and only the upper bounds are checked.
                                            if (xL < x && yL < y) {
                                                value = passBuffer[yL *
                                                        x + xL];
                                            } else {
                                                value = 0;
                                            }
                                            maskBuffer.put(index, (
                                                    byte)(b | value));
                                        }
                                    }
                                }
                            } else {
                                zZoomRatio = 1 / zRatio;
                                tmpZLocation = -1;
                                pb.init(0, 0, z);
                                boolean load = false;
                                for (zIndex = 0; zIndex < z; zIndex++) {
                                    load = (int)
                                            Math.round(zIndex * zZoomRatio)
                                                > tmpZLocation;
                                    tmpZLocation = Math.round(
                                            zIndex * zZoomRatio);
                                    // Once a clipboard slice maps past the last writable base
                                    // slice, it is skipped without being read.
                                    if (tmpZLocation >= zDim - 1)
                                        continue;
                                    editClipboard.get(passBuffer);
                                    pb.setValue(zIndex);
                                    
                                    for (yIndex = 0; yIndex < yDim - 1;
                                            yIndex++) {
                                        for (xIndex = 0; xIndex < xDim - 1;
                                                xIndex++) {
                                            if (user.isClosing())
                                                throw new KillException();
                                            int index = xIndex + xDim * 
                                                yIndex + (xDim * yDim) *
                                                (int)tmpZLocation;
                                            byte b = maskBuffer.get(
                                                    index);
                                            if (load)
                                                undoClipboard.put(b);
                                            int yL = (int)
                                                Math.round((yLocation +
                                                    yIndex * yRatio));
                                            int xL = (int)
                                                Math.round((xLocation +
                                                    xIndex * xRatio));
                                            if (xL < x && yL < y) {
                                                value = passBuffer[yL *
                                                        x + xL];
                                            } else {
                                                value = 0;
                                            }
                                            maskBuffer.put(index, (
                                                    byte)(b | value));
                                        }
                                    }
                                }
                            }
                        }
                        // Only a completed paste finishes both clipboards and clears the
                        // selection.
                        pb.setValue(pb.getMax());
                        editClipboard.finishGetting();
                        undoClipboard.finishPutting();
                        editingDisabled = false;
                        selectedROIs = 0;
                    } catch (KillException ke) {
                        // On abort the undo clipboard is left unfinished, and the mask keeps
                        // whatever was already pasted.
                        editClipboard.reset();
                        pb.setValue(pb.getMax());
                        editingDisabled = false;
                    } catch (Exception e) {
                        System.err.println(e.getMessage());
                        e.printStackTrace();
                        editClipboard.reset();
                        pb.setValue(pb.getMax());
                        editingDisabled = false;
                    }
                    // Runs after success, abort or error, so listeners always see the paste end.
                    user.roiHasChanged(rois[currentROI], "pasted");
                    user.roiSelectionHasChanged();
                }
            }).start();
        } else {
            // A slice paste runs on the calling thread and touches only the plane at the main
            // slice number.
            editingDisabled = true;
            int x = editClipboard.getX();
            int y = editClipboard.getY();
            double xSize = editClipboard.getXSize();
            double ySize = editClipboard.getYSize();
            double xRatio = 1;
            double yRatio = 1;
            byte value;
            int slice;
            int direction = user.getMainSliceDirection();
            int xIndex = 0;
            int yIndex = 0;
            int zIndex = 0;
            int index = 0;
            
            int xTemp = xDim - 1;
            int yTemp = yDim - 1;
            int zTemp = zDim - 1;
            
            // Slice lies in the X-Y plane
            if (direction == 0) {
                slice = user.getMainSliceNumber();
                // Account for different ratios between X and Y
                
                double baseXSize =
                    user.getBaseVolume().getXSize();
                double baseYSize =
                    user.getBaseVolume().getYSize();
                xRatio = baseXSize / xSize;
                yRatio = baseYSize / ySize;
                // Inclusive bounds xDim-2 and yDim-2 match the loops, which stop before the last
                // row and column.
                setUndoDimensions(0, xTemp - 1, 0, yTemp - 1, slice, slice, direction);
                byte[] passBuffer = new byte[x * y];
                editClipboard.get(passBuffer);
                for (yIndex = 0; yIndex < yDim - 1; yIndex++) {
                    for (xIndex = 0; xIndex < xDim - 1; xIndex++) {
                        index = xIndex + xDim *
                            yIndex + (xDim * yDim) * slice;
                        byte b = maskBuffer.get(index);
                        undoClipboard.put(b);
                        // Truncation rather than rounding, and no origin offset: the clipboard
                        // slice is laid from index 0 of the plane.
                        int yL = (int)(yIndex * yRatio);
                        int xL = (int)(xIndex * xRatio);
                        if (xL < x && yL < y) {
                            value = passBuffer[yL * x + xL];
                        } else {
                            value = 0;
                        }
                        maskBuffer.put(index, (byte)(b | value));
                    }
                }
            } else if (direction == 1) {
                // This plane fixes Y at the main slice number and spans X and Z.
                slice = user.getMainSliceNumber();
                // Account for different ratios between X and Z
                
                double baseXSize =
                    user.getBaseVolume().getXSize();
                double baseZSize =
                    user.getBaseVolume().getZSize();
                xRatio = baseXSize / xSize;
                // In this plane the clipboard's rows run along base Z, so the row ratio uses the Z
                // voxel size.
                yRatio = baseZSize / ySize;
                setUndoDimensions(0, xTemp - 1, slice, slice, 0, zTemp - 1, direction);

                byte[] passBuffer = new byte[x * y];
                editClipboard.get(passBuffer);
                for (zIndex = 0; zIndex < zDim - 1; zIndex++) {
                    for (xIndex = 0; xIndex < xDim - 1; xIndex++) {
                        index = xIndex + xDim * slice + (xDim * yDim) * zIndex;
                        byte b = maskBuffer.get(index);
                        undoClipboard.put(b);
                        int yL = (int)(zIndex * yRatio);
                        int xL = (int)(xIndex * xRatio);
                        if (xL < x && yL < y) {
                            value = passBuffer[yL * x + xL];
                        } else {
                            value = 0;
                        }
                        maskBuffer.put(index, (byte)(b | value));
                    }
                }
            } else if (direction == 2) {
                // This plane fixes X at the main slice number and spans Y and Z.
                slice = user.getMainSliceNumber();
                // Account for different ratios between Y and Z
                
                double baseYSize =
                    user.getBaseVolume().getYSize();
                double baseZSize =
                    user.getBaseVolume().getZSize();
                // Here clipboard columns run along base Y and rows along base Z.
                xRatio = baseYSize / xSize;
                yRatio = baseZSize / ySize;
                setUndoDimensions(slice, slice, 0, yTemp - 1, 0, zTemp - 1, direction);

                byte[] passBuffer = new byte[x * y];
                editClipboard.get(passBuffer);
                for (zIndex = 0; zIndex < zDim - 1; zIndex++) {
                    for (yIndex = 0; yIndex < yDim - 1; yIndex++) {
                        index = slice + xDim * yIndex + (xDim * yDim) * zIndex;
                        byte b = maskBuffer.get(index);
                        undoClipboard.put(b);
                        int yL = (int)(zIndex * yRatio);
                        int xL = (int)(yIndex * xRatio);
                        if (xL < x && yL < y) {
                            value = passBuffer[yL * x + xL];
                        } else {
                            value = 0;
                        }
                        maskBuffer.put(index, (byte)(b | value));
                    }
                }
            }
            // A direction other than 0, 1 or 2 pastes nothing but still finishes both clipboards.
            editClipboard.finishGetting();
            undoClipboard.finishPutting();
            editingDisabled = false;
            selectedROIs = 0;
            
            user.roiHasChanged(rois[currentROI], "pasted");
            user.roiSelectionHasChanged();
        }
        
    }

    /**
     * Loads ROI mask data from the given volume in a background thread.
     * @see Volume
     * @param importVolume the volume to load from
     */
    public void loadROI(Volume importVolume) {
        user.resetAllClipboardsUndo();
        hasUndo = true;
        hasRedo = false;
        undoClipboard.initializePutting();
        new Thread(new Runnable() {
            public void run() {
                editingDisabled = true;
                byte value;
                int yIndex = 0;
                int xIndex = 0;
                int zIndex = 0;
                int index = 0;
                byte roiList = 0;
                // The undo range covers the whole volume, because every voxel is captured below,
                // including the border voxels that are never written.
                setUndoDimensions(xIndex, xDim - 1, yIndex, yDim - 1, zIndex,
                        zDim - 1, 0);
                ProgressBar pb = new ProgressBar(pbListener, "Loading ROI");
                try {
                    pb.init(0, 0, zDim);
                    for (zIndex = 0; zIndex < zDim; zIndex++) {
                        pb.setValue(zIndex);
                        // Checked once per slice.
                        if (user.isClosing())
                            throw new KillException();
                        for (yIndex = 0; yIndex < yDim; yIndex++) {
                            for (xIndex = 0; xIndex < xDim; xIndex++) {
                                index = xIndex + xDim * yIndex + (xDim * yDim) *
                                        zIndex;
                                byte b = maskBuffer.get(index);
                                undoClipboard.put(b);
                                // Only interior voxels are loaded; the last row, column and slice
                                // keep their current bytes.
                                if (xIndex < xDim - 1 && yIndex < yDim - 1 &&
                                        zIndex < zDim - 1) {
                                    // The voxel value is taken as a raw bitfield of all eight ROIs
                                    // and replaces the byte rather than being ORed into it; & 0xff
                                    // keeps the low eight bits.
                                    value = (byte)((int)importVolume.
                                            getVoxelValueAtIndex(
                                            xIndex, yIndex, zIndex) & 0xff);
                                    // Collects every ROI bit seen, so each ROI present in the
                                    // volume is initialised once below.
                                    roiList |= value;
                                    maskBuffer.put(index, value);
                                }
                            }
                        }
                    }
                    for (int i = 0; i < 8; i++) {
                        // roiList is sign-extended when shifted, but the & 1 test still reads bit
                        // i, including bit 7.
                        if ((roiList >> i & 1) == 1) {
                            initROI(i);
                        }
                    }
                    undoClipboard.finishPutting();
                    editingDisabled = false;
                    
                    user.importROICompleted(importVolume);
                    user.roiHasChanged(rois[currentROI], "imported");
                    pb.setValue(pb.getMax());
                } catch (KillException ke) {
                    System.err.println(ke.getMessage());
                    pb.setValue(pb.getMax());
                    editingDisabled = false;
                } catch (Exception e) {
                    // On error the mask may be partly loaded; completion is still reported, with a
                    // null change description.
                    user.showErrorDialog("Problem loading ROI file!",
                            "ROI Load Failed");
                    System.err.println(e.getMessage());
                    editingDisabled = false;
                    user.importROICompleted(importVolume);
                    user.roiHasChanged(rois[currentROI], null);
                    pb.setValue(pb.getMax());
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Create an "ROI" from the image volume. Note, if the image holds ROI mask
     * values (integers 0-8), it will use that information, if not, it will use the
     * current ROI.
     * @param importVolume the volume to import from
     * @param forceWorld true to sample the volume in world coordinates even when not in world mode
     */
    public void importROI(Volume importVolume, boolean forceWorld) {
        user.resetAllClipboardsUndo();
        isDirty = true;
        hasUndo = true;
        hasRedo = false;
        undoClipboard.initializePutting();

        new Thread(new Runnable() {
            public void run() {
                editingDisabled = true;
                byte value;
                int yIndex = 0;
                int xIndex = 0;
                int zIndex = 0;
                int index = 0;
                byte roiList = 0;
                boolean threshold = false;
                double tempVoxelDbl = 0;
                // Set up for importing
                boolean useWorld = (user.isWorldMode() || forceWorld);
                Coordinate coord = new Coordinate();
                VoxelDimensions source;
                source = user.getBaseVolume().getVoxelDimensions();
                double xSize = source.getXSize();
                double ySize = source.getYSize();
                double zSize = source.getZSize();

                setUndoDimensions(xIndex, xDim - 1, yIndex, yDim - 1, zIndex,
                        zDim - 1, 0);
                ProgressBar pb = new ProgressBar(pbListener, "Importing ROI");
                try {
                    pb.init(0, 0, zDim);
                    // findMaxMinFast scans the whole volume, so the bar stays indeterminate until
                    // labels are detected.
                    pb.setIndeterminateMode(true);
                    importVolume.findMaxMinFast();
                    double maxValue = importVolume.getImageMax();
                    double minValue = importVolume.getImageMin();

                    // Label detection needs an integer minimum and maximum within 0 to 8, with the
                    // minimum below the maximum. A volume holding only 0 and 3 counts as labels. A
                    // volume spanning 0 to 255, one spanning 0.5 to 1, or a constant volume does
                    // not.
                    if (minValue < maxValue &&
                            minValue == (Math.floor(minValue)) &&
                            minValue >= 0 &&
                            maxValue == (Math.floor(maxValue)) &&
                            maxValue <= 8) {
                        // Integer values 1-8 map directly to ROI numbers; 0 means none.
                        threshold = true;
                    }
                    pb.setIndeterminateMode(false);
                    pb.setDescription("Importing ROI");
                    for (zIndex = 0; zIndex < zDim; zIndex++) {
                        pb.setValue(zIndex);
                        for (yIndex = 0; yIndex < yDim; yIndex++) {
                            // Checked once per row.
                            if (user.isClosing())
                                throw new KillException();
                            for (xIndex = 0; xIndex < xDim; xIndex++) {
                                index = xIndex + xDim *
                                    yIndex + (xDim * yDim) * zIndex;
                                byte b = maskBuffer.get(index);
                                // Every voxel's old byte is captured before sampling, matching the
                                // full-volume undo range set above.
                                undoClipboard.put(b);

                                if (useWorld) {
                                    coord.setValues(xIndex, yIndex, zIndex);
                                    user.convertIndexToWorldCoordinate(
                                            coord);
                                    tempVoxelDbl =
                                        importVolume.getVoxelValueAtCoordinate(
                                        coord.xDbl, coord.yDbl, coord.zDbl, false);
                                } else {
                                    // Outside world mode, the base index is converted to
                                    // millimetres with the base voxel size and the import volume
                                    // is sampled there.
                                    tempVoxelDbl =
                                        importVolume.getVoxelValueAtMM(
                                        xIndex * xSize,
                                        yIndex * ySize,
                                        zIndex * zSize, false, true);
                                }
                                if (xIndex < xDim - 1 && yIndex < yDim - 1 &&
                                        zIndex < zDim - 1) {
                                    if (threshold) {
                                        // Label values are rounded; 1 maps to storedMask[0] and 8
                                        // to storedMask[7]. A voxel of 0, or one outside 1 to 8,
                                        // adds nothing.
                                        int tmp = (int) Math.round(tempVoxelDbl);
                                        if (tmp >= 1 && tmp <= 8) {
                                            value = storedMask[tmp - 1];
                                            roiList |= value;
                                            maskBuffer.put(index,
                                                    (byte)(b | value));
                                        }
                                    } else {
                                        // Without labels, any nonzero voxel marks the current ROI.
                                        // Import ORs into the existing byte, whereas loadROI
                                        // replaces it.
                                        if (tempVoxelDbl != 0) {
                                            maskBuffer.put(index, (byte)(b |
                                                    storedMask[currentROI]));
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if (!threshold) {
                        roiList = 1;
                    }

                    for (int i = 0; i < 8; i++) {
                        if ((roiList >> i & 1) == 1) {
                            initROI(i);
                        }
                    }
                    undoClipboard.finishPutting();
                    editingDisabled = false;
                    
                    user.importROICompleted(importVolume);
                    user.roiHasChanged(rois[currentROI], "imported");
                    pb.setValue(pb.getMax());
                } catch (KillException ke) {
                    System.err.println(ke.getMessage());
                    pb.setValue(pb.getMax());
                    editingDisabled = false;
                } catch (Exception e) {
                    user.showErrorDialog("Problem importing image file!",
                            "ROI Load Failed");
                    System.err.println(e.getMessage());
                    editingDisabled = false;
                    user.importROICompleted(importVolume);
                    user.roiHasChanged(rois[currentROI], null);
                    pb.setValue(pb.getMax());
                }
            }
        }).start();

    }


    public void setDirty(boolean arg) {
        isDirty = arg;
    }

    
    /**
     * Fills the shape by default.
     */
    public void setShape(int roiNumber, int vDim, Shape shape) {
        setShape(roiNumber, vDim, shape, true);
    }
    
    public void setShape(int roiNumber, int vDim, Shape shape, boolean fill) {
        setShape(roiNumber, vDim, shape, fill, false, 0, 0);
    }

}
