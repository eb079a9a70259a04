/*
 * Builds masks of what lies outside an object by labelling connected regions of out-of-range
 * samples and keeping only those joined to the volume's border. `doShrinkWrap` works in place on
 * one 2D int image. `shrinkWrap2D` picks an axial, coronal or sagittal worker that labels each
 * slice on its own. `shrinkWrap3d` first calls `findSetOfConnectedLabelsShrinkWrap3D`, which
 * labels the whole volume, writes every slice's labels into the caller's `ByteBuffer` and returns
 * the label flags; it then reads those slices back to fill the mask. Each labelling uses two
 * passes: a raster scan gives provisional labels and passes touching label pairs to an
 * `EquivalentSetManager`, and `findConnectedLabels` with start label 1 then fills a boolean array
 * indexed by label.
 */
package edu.garsalio.ric.mango;

import edu.garsalio.ric.roi.EquivalentSetManager;
import edu.garsalio.ric.roi.ROIManager;
import edu.garsalio.ric.utilities.ProgressBar;
import edu.garsalio.ric.mango.components.progressbar.ProgressBarListener;
import edu.garsalio.ric.volume.Coordinate;
import edu.garsalio.ric.volume.Volume;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;

/**
 * Stateless holder of static routines. Every working array, label counter and
 * `EquivalentSetManager` is local to one call, so calls share nothing but the public indicator
 * field.
 */
public class ShrinkWrap {

    /**
     * Marker value in `data` for `doShrinkWrap`. Its second pass turns such samples into
     * `threshold` instead of testing them, but only when the first pass started a label above 1.
     * The field is public and not final, so other code can reassign it.
     */
    public static int DO_NOT_THRESH_INDICATOR = -6727386;

    /**
     * Labels pixels of `data` equal to `threshold` into 4-connected regions in `buffer`, then
     * zeroes in `data` each pixel whose own label and every in-image neighbour's label are flagged
     * in `contains`. `data` rows are `textureXdim` apart and `buffer` rows `numCols` apart. With
     * numCols=3 and textureXdim=4, row 2 column 1 is buffer index 7 but data index 9. `buffer`
     * needs at least numCols*numRows entries. Any exception is printed and swallowed, which can
     * leave `data` partly rewritten.
     */
    public static void doShrinkWrap(int[] data, int[] buffer, int numCols, int numRows, final int threshold, int textureXdim) {

        int offset = 0, offsetY = 0, offsetMinusY = 0, offsetYMinusY = 0, offsetMinusX = 0, offsetTextureY = 0, offsetTexture = 0;
        int xDimDataMax = numCols - 1;
        int yDimDataMax = numRows - 1;
        float current = 0;
        // Label 1 is kept for the outer region, so region labels made in the scan start at 2.
        int componentCtr = 1;
        EquivalentSetManager equivManager = new EquivalentSetManager();
        equivManager.addStartVal(1);

        try {
            for (int ctrR = 0; ctrR < numRows; ctrR++) {
                offsetY = numCols * ctrR;
                offsetYMinusY = numCols * (ctrR - 1);
                offsetTextureY = textureXdim * ctrR;
                for (int ctrC = 0; ctrC < numCols; ctrC++) {
                    offset = ctrC + offsetY;
                    offsetMinusX = ctrC - 1 + offsetY;
                    offsetMinusY = ctrC + offsetYMinusY;
                    offsetTexture = offsetTextureY + ctrC;

                    // Cleared first so pixels not equal to the threshold keep label 0, and so a
                    // reused buffer holds no stale labels when later pixels read their left and
                    // upper neighbours.
                    buffer[offset] = 0;
                    // The int sample is widened to float and compared for exact equality, so only
                    // samples exactly equal to `threshold` get labels.
                    current = data[offsetTexture];

                    if (current == threshold) {

                        // pixels on the image border belong to the outer region (label 1)
                        if (ctrC == 0 || ctrR == 0) {
                            buffer[offset] = 1;
                        } else if (ctrC == xDimDataMax) {
                            buffer[offset] = 1;

                            if (buffer[offsetMinusX] != buffer[offset] && buffer[offsetMinusX] != 0) {
                                equivManager.addPair(buffer[offsetMinusX], buffer[offset]);
                            }
                        } else if (ctrR == yDimDataMax) {
                            buffer[offset] = 1;

                            if (buffer[offsetMinusY] != buffer[offset] && buffer[offsetMinusY] != 0) {
                                equivManager.addPair(buffer[offsetMinusY], buffer[offset]);
                            }
                        } else if (buffer[offsetMinusX] != 0 && buffer[offsetMinusY] != 0) {
                            buffer[offset] = buffer[offsetMinusX];
                            if (buffer[offsetMinusX] != buffer[offsetMinusY]) {
                                equivManager.addPair(buffer[offsetMinusX], buffer[offsetMinusY]);
                            }
                        } else if (buffer[offsetMinusX] != 0) {
                            buffer[offset] = buffer[offsetMinusX];
                        } else if (buffer[offsetMinusY] != 0) {
                            buffer[offset] = buffer[offsetMinusY];
                        } else {
                            equivManager.incrementSetMap();
                            componentCtr++;
                            buffer[offset] = componentCtr;
                        }
                    }
                }
            }

            // True when the scan never started a label above 1. In that case the second pass
            // zeroes every sample of `data`.
            boolean notFound = (componentCtr <= 1);
            // Sized componentCtr+1 so each label from 0 to componentCtr can index it directly.
            final boolean[] contains = new boolean[componentCtr + 1];

            edu.garsalio.ric.roi.mask.manager.ROIManager.findConnectedLabels(contains, equivManager, 1);

            for (int ctrR = 0; ctrR < numRows; ctrR++) {
                offsetY = numCols * ctrR;
                offsetTextureY = textureXdim * ctrR;
                for (int ctrC = 0; ctrC < numCols; ctrC++) {
                    offset = ctrC + offsetY;
                    offsetTexture = offsetTextureY + ctrC;
                    if (notFound) {
                        data[offsetTexture] = 0;
                    } else if (data[offsetTexture] == DO_NOT_THRESH_INDICATOR) {
                        data[offsetTexture] = threshold;
                    } else if (contains[buffer[offset]] && (ctrC == xDimDataMax || contains[buffer[offset + 1]]) && (ctrC == 0 || contains[buffer[offset - 1]])
                            && (ctrR == yDimDataMax || contains[buffer[offset + numCols]]) && (ctrR == 0 || contains[buffer[offset - numCols]])) {
                        data[offsetTexture] = 0;
                    }
                }
            }
        } catch (Exception ex) {
            System.err.println(ex.getMessage());
        }
    }

    /**
     * Returns a mask of xSteps*ySteps*zSteps bytes in x-fastest, then y, then z order, built slice
     * by slice in the chosen direction. Any other `sliceDirection` returns null.
     */
    public static byte[] shrinkWrap2D(int xSteps, int ySteps, int zSteps, double xRes, double yRes, double zRes, Volume renderVol, CoordinateConverter converter, ProgressBarListener pbListener, int sliceDirection, double thresholdMin, double thresholdMax, boolean isWorldMode,
            boolean useMMmodeTransform, int transformNumMM, boolean isROIOrLogical, boolean isBase) {

        // slice direction: 0 = axial, 1 = coronal, 2 = sagittal
        if (sliceDirection == 0) {
            return doMakeShrinkWrapAxial(xSteps, ySteps, zSteps, xRes, yRes, zRes, renderVol, converter, pbListener, thresholdMin, thresholdMax, isWorldMode, useMMmodeTransform, transformNumMM, isROIOrLogical, isBase);
        } else if (sliceDirection == 1) {
            return doMakeShrinkWrapCoronal(xSteps, ySteps, zSteps, xRes, yRes, zRes, renderVol, converter, pbListener, thresholdMin, thresholdMax, isWorldMode, useMMmodeTransform, transformNumMM, isROIOrLogical, isBase);
        } else if (sliceDirection == 2) {
            return doMakeShrinkWrapSagittal(xSteps, ySteps, zSteps, xRes, yRes, zRes, renderVol, converter, pbListener, thresholdMin, thresholdMax, isWorldMode, useMMmodeTransform, transformNumMM, isROIOrLogical, isBase);
        }

        return null;
    }

    /**
     * Treats each z slice as a separate 2D labelling problem, with labels and equivalences reset
     * per slice, so regions connect only within their slice. Samples are read from `renderVol` by
     * voxel index when `isBase`; otherwise the grid point (ctr*res) is looked up in millimetres,
     * first converted to world coordinates in world mode. An exception stops the loop and returns
     * the mask filled so far.
     */
    private static byte[] doMakeShrinkWrapAxial(int xSteps, int ySteps, int zSteps, double xRes, double yRes, double zRes, Volume renderVol, CoordinateConverter converter, ProgressBarListener pbListener, double thresholdMin, double thresholdMax, boolean isWorldMode,
            boolean useMMmodeTransform, int transformNumMM, boolean isROIOrLogical, boolean isBase) {

        Coordinate coor = new Coordinate();
        byte[] mask = new byte[xSteps * ySteps * zSteps];
        // One slice of labels, reused for every z. Each entry is reset to 0 before it is tested,
        // so labels from the previous slice do not carry over.
        final int[] slice = new int[xSteps * ySteps];
        ProgressBar pb = null;

        try {
            pb = new ProgressBar(pbListener, "Shrink Wrapping");
            pb.init(0, 0, zSteps);

            for (int ctrZ = 0; ctrZ < zSteps; ctrZ++) {
                // Start of this slice in the mask. For xSteps=4 and ySteps=3, slice z=2 starts at
                // index 24.
                int offsetZ = ctrZ * xSteps * ySteps;
                int componentCtr = 1;
                EquivalentSetManager equivSetManager = new EquivalentSetManager();
                equivSetManager.addStartVal(1);
                pb.setValue(ctrZ);

                for (int ctrY = 0; ctrY < ySteps; ctrY++) {
                    int offsetROIY = xSteps * ctrY;
                    int offsetROIYMinusY = xSteps * (ctrY - 1);

                    for (int ctrX = 0; ctrX < xSteps; ctrX++) {
                        int offsetROI = ctrX + offsetROIY;
                        int offsetROIMinusX = ctrX - 1 + offsetROIY;
                        int offsetROIMinusY = ctrX + offsetROIYMinusY;
                        slice[offsetROI] = 0;
                        final double current;

                        if (isBase) {
                            current = renderVol.getVoxelValueAtIndexTemp(ctrX, ctrY, ctrZ, !isROIOrLogical);
                        } else if (isWorldMode) {
                            coor.setValues(ctrX * xRes, ctrY * yRes, ctrZ * zRes);
                            converter.convertMMToWorldCoordinate(coor);
                            current = renderVol.getVoxelValueAtCoordinateTemp(coor.xDbl, coor.yDbl, coor.zDbl, useMMmodeTransform, !isROIOrLogical);
                        } else {
                            current = renderVol.getVoxelValueAtMMTemp(ctrX * xRes, ctrY * yRes, ctrZ * zRes, !isROIOrLogical, useMMmodeTransform);
                        }

                        // voxels outside the threshold range are labelled as background components
                        if ((current < thresholdMin) || (!isROIOrLogical && current > thresholdMax)) {

                            // First row and first column take label 1. Checking this first also
                            // keeps the minus-X and minus-Y offsets, which are negative there,
                            // from being read.
                            if (ctrX <= 0 || ctrY <= 0 || ctrX > xSteps || ctrY > ySteps) {
                                slice[offsetROI] = 1;
                            } else if (slice[offsetROIMinusX] != 0 && slice[offsetROIMinusY] != 0) {

                                slice[offsetROI] = slice[offsetROIMinusX];
                                if (slice[offsetROIMinusX] != slice[offsetROIMinusY]) {
                                    equivSetManager.addPair(slice[offsetROIMinusX], slice[offsetROIMinusY]);
                                }
                            } else if (slice[offsetROIMinusX] != 0) {
                                slice[offsetROI] = slice[offsetROIMinusX];
                            } else if (slice[offsetROIMinusY] != 0) {

                                slice[offsetROI] = slice[offsetROIMinusY];
                            } else {

                                equivSetManager.incrementSetMap();
                                componentCtr++;
                                slice[offsetROI] = componentCtr;
                            }
                        }
                    }
                }

                final boolean[] contains = new boolean[componentCtr + 1];
                edu.garsalio.ric.roi.mask.manager.ROIManager.findConnectedLabels(contains, equivSetManager, 1);

                for (int ctrY = 0; ctrY < ySteps; ctrY++) {
                    int offsetROIY = xSteps * ctrY;
                    for (int ctrX = 0; ctrX < xSteps; ctrX++) {
                        int offset = ctrX + offsetROIY;
                        // Marks 1 in the mask for each voxel whose label has a false flag in
                        // `contains`. Entries not marked stay 0 from allocation.
                        if (!contains[slice[offset]]) {
                            mask[offset + offsetZ] = 1;
                        }
                    }
                }
            }

            // Set to the maximum both here and in the catch below, so the bar ends full whether or
            // not labelling finished.
            pb.setValue(pb.getMax());
        } catch (Exception ex) {
            pb.setValue(pb.getMax());
        }

        return mask;
    }

    /**
     * Same per-slice labelling as the axial worker, but each slice is the x-z plane at one y,
     * scanned with x fastest and z as the row axis.
     */
    private static byte[] doMakeShrinkWrapCoronal(int xSteps, int ySteps, int zSteps, double xRes, double yRes, double zRes, Volume renderVol, CoordinateConverter converter, ProgressBarListener pbListener, double thresholdMin, double thresholdMax, boolean isWorldMode,
            boolean useMMmodeTransform, int transformNumMM, boolean isROIOrLogical, boolean isBase) {

        Coordinate coor = new Coordinate();
        byte[] mask = new byte[xSteps * ySteps * zSteps];
        // Holds one x-z plane with rows xSteps apart, indexed ctrX + ctrZ*xSteps.
        final int[] slice = new int[xSteps * zSteps];
        ProgressBar pb = null;

        try {
            pb = new ProgressBar(pbListener, "Shrink Wrapping");
            pb.init(0, 0, ySteps);

            for (int ctrY = 0; ctrY < ySteps; ctrY++) {
                int componentCtr = 1;
                EquivalentSetManager equivSetManager = new EquivalentSetManager();
                equivSetManager.addStartVal(1);

                // This plane's y offset inside the volume mask. It is added to the x and z terms
                // when the plane is written back.
                final int offsetROIY = ctrY * xSteps;
                pb.setValue(ctrY);

                for (int ctrZ = 0; ctrZ < zSteps; ctrZ++) {
                    int offsetROIZ = ctrZ * xSteps;
                    int offsetROIZMinusZ = (ctrZ - 1) * xSteps;
                    for (int ctrX = 0; ctrX < xSteps; ctrX++) {
                        final int offsetROI = ctrX + offsetROIZ;
                        final int offsetROIMinusX = ctrX - 1 + offsetROIZ;
                        final int offsetROIMinusZ = ctrX + offsetROIZMinusZ;
                        slice[offsetROI] = 0;
                        final double current;

                        if (isBase) {
                            current = renderVol.getVoxelValueAtIndexTemp(ctrX, ctrY, ctrZ, !isROIOrLogical);
                        } else if (isWorldMode) {
                            coor.setValues(ctrX * xRes, ctrY * yRes, ctrZ * zRes);
                            converter.convertMMToWorldCoordinate(coor);
                            current = renderVol.getVoxelValueAtCoordinateTemp(coor.xDbl, coor.yDbl, coor.zDbl, useMMmodeTransform, !isROIOrLogical);
                        } else {
                            current = renderVol.getVoxelValueAtMMTemp(ctrX * xRes, ctrY * yRes, ctrZ * zRes, !isROIOrLogical, useMMmodeTransform);
                        }

                        // voxels outside the threshold range are labelled as background components
                        if ((current < thresholdMin) || (!isROIOrLogical && current > thresholdMax)) {

                            // The first x column and first z row of the plane take label 1, which
                            // also guards the negative neighbour offsets.
                            if (ctrX <= 0 || ctrZ <= 0 || ctrX > xSteps || ctrZ > zSteps) {
                                slice[offsetROI] = 1;
                            } else if (slice[offsetROIMinusX] != 0 && slice[offsetROIMinusZ] != 0) {

                                slice[offsetROI] = slice[offsetROIMinusX];
                                if (slice[offsetROIMinusX] != slice[offsetROIMinusZ]) {
                                    equivSetManager.addPair(slice[offsetROIMinusX], slice[offsetROIMinusZ]);
                                }
                            } else if (slice[offsetROIMinusX] != 0) {
                                slice[offsetROI] = slice[offsetROIMinusX];
                            } else if (slice[offsetROIMinusZ] != 0) {

                                slice[offsetROI] = slice[offsetROIMinusZ];
                            } else {

                                equivSetManager.incrementSetMap();
                                componentCtr++;
                                slice[offsetROI] = componentCtr;
                            }
                        }
                    }
                }

                final boolean[] contains = new boolean[componentCtr + 1];

                edu.garsalio.ric.roi.mask.manager.ROIManager.findConnectedLabels(contains, equivSetManager, 1);

                for (int ctrZ = 0; ctrZ < zSteps; ctrZ++) {
                    int offsetROIZ = xSteps * ctrZ;
                    int offsetROIByteArrayZ = xSteps * ySteps * ctrZ;
                    for (int ctrX = 0; ctrX < xSteps; ctrX++) {
                        int offsetROI = ctrX + offsetROIZ;
                        // Maps plane (x, z) back to volume order. With xSteps=4 and ySteps=3, the
                        // point x=1, y=2, z=1 lands at 1 + 8 + 12 = 21.
                        int offsetROIByteArray = ctrX + offsetROIY + offsetROIByteArrayZ;
                        if (!contains[slice[offsetROI]]) {
                            mask[offsetROIByteArray] = 1;
                        }
                    }
                }
            }

            pb.setValue(pb.getMax());
        } catch (Exception ex) {
            pb.setValue(pb.getMax());
        }

        return mask;
    }

    /**
     * Same per-slice labelling in y-z planes, one per x, scanned with y fastest and z as the row
     * axis.
     */
    private static byte[] doMakeShrinkWrapSagittal(int xSteps, int ySteps, int zSteps, double xRes, double yRes, double zRes, Volume renderVol, CoordinateConverter converter, ProgressBarListener pbListener, double thresholdMin, double thresholdMax, boolean isWorldMode,
            boolean useMMmodeTransform, int transformNumMM, boolean isROIOrLogical, boolean isBase) {

        Coordinate coor = new Coordinate();
        byte[] mask = new byte[xSteps * ySteps * zSteps];
        // Holds one y-z plane with rows ySteps apart, indexed ctrY + ctrZ*ySteps.
        final int[] slice = new int[ySteps * zSteps];
        ProgressBar pb = null;

        try {
            pb = new ProgressBar(pbListener, "Shrink Wrapping");
            pb.init(0, 0, xSteps);

            for (int ctrX = 0; ctrX < xSteps; ctrX++) {
                int componentCtr = 1;
                EquivalentSetManager equivSetManager = new EquivalentSetManager();
                equivSetManager.addStartVal(1);

                pb.setValue(ctrX);

                for (int ctrZ = 0; ctrZ < zSteps; ctrZ++) {
                    int offsetROIZ = ySteps * ctrZ;
                    int offsetROIZMinusZ = ySteps * (ctrZ - 1);
                    for (int ctrY = 0; ctrY < ySteps; ctrY++) {
                        final int offsetROI = ctrY + offsetROIZ;
                        final int offsetROIMinusY = ctrY - 1 + offsetROIZ;
                        final int offsetROIMinusZ = ctrY + offsetROIZMinusZ;
                        slice[offsetROI] = 0;
                        final double current;

                        if (isBase) {
                            current = renderVol.getVoxelValueAtIndexTemp(ctrX, ctrY, ctrZ, !isROIOrLogical);
                        } else if (isWorldMode) {
                            coor.setValues(ctrX * xRes, ctrY * yRes, ctrZ * zRes);
                            converter.convertMMToWorldCoordinate(coor);
                            current = renderVol.getVoxelValueAtCoordinateTemp(coor.xDbl, coor.yDbl, coor.zDbl, useMMmodeTransform, !isROIOrLogical);
                        } else {
                            current = renderVol.getVoxelValueAtMMTemp(ctrX * xRes, ctrY * yRes, ctrZ * zRes, !isROIOrLogical, useMMmodeTransform);
                        }

                        // voxels outside the threshold range are labelled as background components
                        if ((current < thresholdMin) || (!isROIOrLogical && current > thresholdMax)) {

                            // The first y column and first z row of the plane take label 1 before
                            // any neighbour offset is read.
                            if (ctrY <= 0 || ctrZ <= 0 || ctrY > ySteps || ctrZ > zSteps) {
                                slice[offsetROI] = 1;
                            } else if (slice[offsetROIMinusY] != 0 && slice[offsetROIMinusZ] != 0) {

                                slice[offsetROI] = slice[offsetROIMinusY];
                                if (slice[offsetROIMinusY] != slice[offsetROIMinusZ]) {
                                    equivSetManager.addPair(slice[offsetROIMinusY], slice[offsetROIMinusZ]);
                                }
                            } else if (slice[offsetROIMinusY] != 0) {
                                slice[offsetROI] = slice[offsetROIMinusY];
                            } else if (slice[offsetROIMinusZ] != 0) {

                                slice[offsetROI] = slice[offsetROIMinusZ];
                            } else {

                                equivSetManager.incrementSetMap();
                                componentCtr++;
                                slice[offsetROI] = componentCtr;
                            }
                        }
                    }
                }

                final boolean[] contains = new boolean[componentCtr + 1];

                edu.garsalio.ric.roi.mask.manager.ROIManager.findConnectedLabels(contains, equivSetManager, 1);

                for (int ctrZ = 0; ctrZ < zSteps; ctrZ++) {
                    int offsetROIZ = ySteps * ctrZ;
                    int offsetROIByteArrayZ = xSteps * ySteps * ctrZ;
                    for (int ctrY = 0; ctrY < ySteps; ctrY++) {
                        int offsetROI = ctrY + offsetROIZ;
                        // Sagittal writes stride through the mask. With xSteps=4 and ySteps=3, the
                        // point x=2, y=1, z=1 lands at 2 + 4 + 12 = 18.
                        int offsetROIByteArray = ctrX + xSteps * ctrY + offsetROIByteArrayZ;
                        if (!contains[slice[offsetROI]]) {
                            mask[offsetROIByteArray] = 1;
                        }
                    }
                }
            }

            pb.setValue(pb.getMax());
        } catch (Exception ex) {
            pb.setValue(pb.getMax());
        }

        return mask;
    }

    /**
     * Builds the mask from one 3D labelling, so a region counts as outer when it connects to the
     * border anywhere in the volume rather than within its own slice. `labelBuffer` must hold
     * xSteps*ySteps*zSteps ints (four bytes each), or a buffer read or write throws. Such an
     * exception is caught, and the mask filled so far is returned.
     */
    public static byte[] shrinkWrap3d(int xSteps, int ySteps, int zSteps, double xRes, double yRes, double zRes, Volume renderVol, ByteBuffer labelBuffer, CoordinateConverter converter, ProgressBarListener pbListener, double thresholdMin, double thresholdMax, boolean isWorldMode, boolean useMMmodeTransform,
            int transformNumMM, boolean isROIOrLogical, boolean isBase) {

        ProgressBar pb = null;
        byte[] mask = new byte[xSteps * ySteps * zSteps];
        try {
            // An int view over the same bytes that `findSetOfConnectedLabelsShrinkWrap3D` writes,
            // read here slice by slice in the same z order.
            final IntBuffer storageBuffer = labelBuffer.asIntBuffer();
            final int[] xyBuffer = new int[xSteps * ySteps];
            final int[] axialBuffer = new int[xSteps * ySteps];

            // Reuses `xyBuffer` as the read buffer. The labelling call has finished with it before
            // the first `get` overwrites it.
            int[] slice = xyBuffer;

            pb = new ProgressBar(pbListener, "Finding Region");

            final boolean[] contains = findSetOfConnectedLabelsShrinkWrap3D(converter, isWorldMode, useMMmodeTransform, transformNumMM, thresholdMin, thresholdMax, xSteps, ySteps, zSteps, xRes, yRes, zRes, renderVol, labelBuffer, xyBuffer, axialBuffer, pb, isROIOrLogical, isBase);

            // Sets the view's position to 0 so the first `get` reads the labels of slice z=0.
            storageBuffer.rewind();

            pb.setDescription("Shrink Wrapping");

            for (int ctrZ = 0; ctrZ < zSteps; ctrZ++) {
                int offsetZ = ctrZ * xSteps * ySteps;
                pb.setValue(ctrZ);

                // Reads exactly xSteps*ySteps ints and advances the view's position to the next
                // slice.
                storageBuffer.get(slice);

                for (int ctrY = 0; ctrY < ySteps; ctrY++) {
                    int offsetROIY = xSteps * ctrY;
                    for (int ctrX = 0; ctrX < xSteps; ctrX++) {
                        final int offsetROI = ctrX + offsetROIY;

                        // Both values are written, so the mask's content depends only on the
                        // labels and flags.
                        if (!contains[slice[offsetROI]]) {
                            mask[offsetROI + offsetZ] = 1;
                        } else {
                            mask[offsetROI + offsetZ] = 0;
                        }
                    }
                }

            }
            pb.setValue(pb.getMax());
        } catch (Exception ex) {
            System.err.println("Exception: " + ex.getMessage());
            ex.printStackTrace();
            return mask;
        } finally {
            // Runs on every exit path, including the early return in the catch, so the bar always
            // ends at its maximum.
            pb.setValue(pb.getMax());
        }

        return mask;
    }

    /**
     * Labels out-of-range voxels of the whole volume into 6-connected regions. Each voxel is
     * joined to its left, upper-row and previous-slice neighbours. Only two slice arrays are kept:
     * `sliceUpper` holds the finished previous slice and `slice` the current one. Each completed
     * slice is appended to `labelBuffer`. Returns flags indexed by label, filled by
     * `findConnectedLabels` from label 1. `xyBuffer` and `axialBuffer` must each have
     * xSteps*ySteps entries.
     */
    public static boolean[] findSetOfConnectedLabelsShrinkWrap3D(CoordinateConverter converter, boolean isWorldMode, boolean useMMmodeTransform, int transformNumMM, double thresholdMin, double thresholdMax, int xSteps, int ySteps, int zSteps, double xRes, double yRes, double zRes, Volume renderVol, ByteBuffer labelBuffer, int[] xyBuffer, int[] axialBuffer, ProgressBar pb, boolean isROIOrLogical, boolean isBase)
    {
        final Coordinate coor = new Coordinate();
        final IntBuffer storageBuffer = labelBuffer.asIntBuffer();
        EquivalentSetManager equivSetManager = new EquivalentSetManager();
        equivSetManager.addStartVal(1);
        int componentCtr = 1;

        int[] sliceUpper = xyBuffer;
        int[] slice = axialBuffer;

        // Clears both arrays. `sliceUpper` starts as all zero, so the first slice finds no labels
        // above it.
        for (int ctr = 0; ctr < xyBuffer.length; ctr++) {
            slice[ctr] = 0;
            sliceUpper[ctr] = 0;
        }

        pb.init(0, 0, zSteps);

        for (int ctrZ = 0; ctrZ < zSteps; ctrZ++) {
            pb.setValue(ctrZ);

            for (int ctrY = 0; ctrY < ySteps; ctrY++) {
                int offsetROIY = xSteps * ctrY;
                int offsetROIYMinusY = xSteps * (ctrY - 1);

                for (int ctrX = 0; ctrX < xSteps; ctrX++) {
                    int offsetROI = ctrX + offsetROIY;
                    int offsetROIMinusX = ctrX - 1 + offsetROIY;
                    int offsetROIMinusY = ctrX + offsetROIYMinusY;
                    final double current;

                    if (isBase) {
                        current = renderVol.getVoxelValueAtIndexTemp(ctrX, ctrY, ctrZ, !isROIOrLogical);
                    } else {
                        if (isWorldMode) {
                            coor.setValues(ctrX * xRes, ctrY * yRes, ctrZ * zRes);
                            converter.convertMMToWorldCoordinate(coor);
                            current = renderVol.getVoxelValueAtCoordinateTemp(coor.xDbl, coor.yDbl, coor.zDbl, useMMmodeTransform, !isROIOrLogical);
                        } else {
                            current = renderVol.getVoxelValueAtMMTemp(ctrX * xRes, ctrY * yRes, ctrZ * zRes, !isROIOrLogical, useMMmodeTransform);
                        }
                    }

                    // voxels outside the threshold range are labelled as background components;
                    // voxels on the volume border belong to the outer region (label 1)
                    if ((current < thresholdMin) || (!isROIOrLogical && current > thresholdMax)) {

                        // Voxels on the first x, y or z face take label 1. Tested first, so the
                        // minus-X, minus-Y and previous-slice reads below happen only for interior
                        // indices.
                        if (ctrX <= 0 || ctrY <= 0 || ctrZ <= 0) {
                            slice[offsetROI] = 1;
                        } else if (ctrX == xSteps - 1) {
                            slice[offsetROI] = 1;
                            if (slice[offsetROIMinusX] != slice[offsetROI]
                                    && slice[offsetROIMinusX] != 0) {
                                equivSetManager.addPair(slice[offsetROIMinusX], slice[offsetROI]);
                            }
                        } else if (ctrY == ySteps - 1) {
                            slice[offsetROI] = 1;
                            if (slice[offsetROIMinusY] != slice[offsetROI]
                                    && slice[offsetROIMinusY] != 0) {
                                equivSetManager.addPair(slice[offsetROIMinusY], slice[offsetROI]);
                            }
                        } else if (ctrZ == zSteps - 1) {
                            slice[offsetROI] = 1;

                            if (sliceUpper[offsetROI] != slice[offsetROI]
                                    && sliceUpper[offsetROI] != 0) {
                                equivSetManager.addPair(sliceUpper[offsetROI], slice[offsetROI]);
                            }
                        } else if (ctrX != 0 && slice[offsetROIMinusX] != 0
                                && ctrY != 0 && slice[offsetROIMinusY] != 0
                                && ctrZ != 0 && sliceUpper[offsetROI] != 0) {

                            slice[offsetROI] = slice[offsetROIMinusX];

                            if (slice[offsetROIMinusX] != slice[offsetROIMinusY]) {
                                equivSetManager.addPair(slice[offsetROIMinusX], slice[offsetROIMinusY]);
                            }

                            if (slice[offsetROIMinusX] != sliceUpper[offsetROI]) {
                                equivSetManager.addPair(slice[offsetROIMinusX], sliceUpper[offsetROI]);
                            }

                            if (slice[offsetROIMinusY] != sliceUpper[offsetROI]) {
                                equivSetManager.addPair(slice[offsetROIMinusY], sliceUpper[offsetROI]);
                            }

                        } else if (ctrX != 0 && slice[offsetROIMinusX] != 0
                                && ctrY != 0 && slice[offsetROIMinusY] != 0) {

                            slice[offsetROI] = slice[offsetROIMinusX];
                            if (slice[offsetROIMinusX] != slice[offsetROIMinusY]) {
                                equivSetManager.addPair(slice[offsetROIMinusX], slice[offsetROIMinusY]);
                            }
                        } else if (ctrX != 0 && slice[offsetROIMinusX] != 0
                                && ctrZ != 0 && sliceUpper[offsetROI] != 0) {

                            slice[offsetROI] = slice[offsetROIMinusX];

                            if (slice[offsetROIMinusX] != sliceUpper[offsetROI]) {
                                equivSetManager.addPair(slice[offsetROIMinusX], sliceUpper[offsetROI]);
                            }

                        } else if (ctrY != 0 && slice[offsetROIMinusY] != 0
                                && ctrZ != 0 && sliceUpper[offsetROI] != 0) {

                            slice[offsetROI] = slice[offsetROIMinusY];

                            if (slice[offsetROIMinusY] != sliceUpper[offsetROI]) {
                                equivSetManager.addPair(slice[offsetROIMinusY], sliceUpper[offsetROI]);
                            }
                        } else if (ctrX != 0 && slice[offsetROIMinusX] != 0) {
                            slice[offsetROI] = slice[offsetROIMinusX];
                        } else if (ctrY != 0 && slice[offsetROIMinusY] != 0) {
                            slice[offsetROI] = slice[offsetROIMinusY];
                        } else if (ctrZ != 0 && sliceUpper[offsetROI] != 0) {
                            slice[offsetROI] = sliceUpper[offsetROI];
                        } else {
                            equivSetManager.incrementSetMap();
                            componentCtr++;
                            slice[offsetROI] = componentCtr;
                        }
                    } else {
                        // In-range voxels are written as 0 every time. The two arrays are swapped
                        // and reused, so without this, labels from two slices earlier would be
                        // read as neighbours.
                        slice[offsetROI] = 0;
                    }
                }
            }

            // Appends this slice's labels at the view's current position, so slices land in z
            // order for `shrinkWrap3d` to read back.
            storageBuffer.put(slice, 0, slice.length);

            // swap
            int[] temp = sliceUpper;
            sliceUpper = slice;
            slice = temp;
        }

        // One entry per label from 0 to componentCtr, filled after the whole volume has been
        // scanned, so pairs from every slice are in the manager.
        final boolean[] contains = new boolean[componentCtr + 1];

        edu.garsalio.ric.roi.mask.manager.ROIManager.findConnectedLabels(contains, equivSetManager, 1);

        return contains;
    }

}
