package edu.garsalio.ric.roi.mask.manager;

import edu.garsalio.ric.mango.ProgressMeter;
import edu.garsalio.ric.roi.ColorManager;
import edu.garsalio.ric.roi.ROIMaskManager;
import edu.garsalio.ric.roi.mask.buffers.AbstractROIBuffer;
import edu.garsalio.ric.roi.mask.clipboard.ROIClipboard;
import edu.garsalio.ric.roi.mask.display.ROIShape;
import edu.garsalio.ric.volume.ImageBounds;
import edu.garsalio.ric.volume.LabelManager;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;

public class ROIManager implements ROIMaskManager, ColorManager, LabelManager {
  /** Current ROI being edited (ROI #) */
  private int currentROI;

  /** Image dimensions */
  private final int xDim, yDim, zDim;

  /** Mask data for all ROIs */
  private AbstractROIBuffer roiBuffer;

  /** Clipboard holds data for undoers */
  private final ROIClipboard undoClipboard;

  /** Provides access to GUI pieces */
  private final ROIUser user;

  /** Bit mask for each ROI index */
  private final static long[] MASKS = AbstractROIBuffer.getMasks();

  /**
   * Moves the adjusting ROI by shapeTrans on every slice along sliceDirection, within the bounds
   * of the selected ROIs. Voxels inside the moved shape get the ROI's bit and all other visited
   * voxels lose it; other ROI bits are kept.
   */
  private void doPropagateSetShape(final int sliceDirection,
                                   final AffineTransform shapeTrans,
                                   final AffineTransform screenTrans,
                                   final int adjustingROI,
                                   final boolean reset) {
    // Returns before any progress meter is created or any undo data is stored.
    final ImageBounds bounds = roiBuffer.getROIBoundsCurrent(roiBuffer.getSelected());

    // no bounds for the selected ROIs
    if (bounds == null)
      return;

    int zMin = bounds.getMinZ();
    int zMax = bounds.getMaxZ();
    int yMin = bounds.getMinY();
    int yMax = bounds.getMaxY();
    int xMin = bounds.getMinX();
    int xMax = bounds.getMaxX();

    final ProgressMeter pb = user.makeProgressMeter();
    pb.setDescription("Updating");
    if (sliceDirection == 0) {
      pb.start(zMin, zMin, zMax);
    } else if (sliceDirection == 1) {
      pb.start(yMin, yMin, yMax);
    } else {
      pb.start(xMin, xMin, xMax);
    }

    ROIShape shape = null;
    if (sliceDirection == 0) {
      // x,y ranges could shift, we need to make sure we can edit the new area
      Rectangle sliceBounds = new Rectangle(xMin, yMin, xMax - xMin + 1, yMax - yMin + 1);
      // The edit area is the union of the old and moved bounds, so voxels the shape leaves get
      // cleared and voxels it enters get set. Example: x 10..19 moved by +5 gives bounds x=15,
      // width=10; the union is x=10, width=15, so xMax becomes 25 unless the clamp lowers it.
      Rectangle transformedSliceBounds = shapeTrans.createTransformedShape(
              sliceBounds).getBounds();
      Rectangle unionBounds = sliceBounds.union(transformedSliceBounds).getBounds();

      // Clamped to 0..dim-2 so the loops stay inside the volume.
      xMin = Math.max(0, unionBounds.x);
      xMax = Math.min(xDim - 2, unionBounds.x + unionBounds.width);
      yMin = Math.max(0, unionBounds.y);
      yMax = Math.min(yDim - 2, unionBounds.y + unionBounds.height);

      // This must come before the loop and must cover the widened range, because every voxel
      // visited below is stored for undo.
      willChangeROI(new ImageBounds(xMin, xMax, yMin, yMax, zMin, zMax), false, sliceDirection, false, !reset);

      for (int ctrZ = zMin; ctrZ <= zMax; ctrZ++) {
        pb.setValue(ctrZ);
        // Voxel index is x + xDim*y + xDim*yDim*z.
        final int sliceOffset = xDim * yDim * ctrZ;

        // A shape is rebuilt from each slice's mask, so every slice keeps its own outline and only
        // the transform is shared.
        shape = getShape(ctrZ, sliceDirection, screenTrans, adjustingROI, false)[adjustingROI];
        shape.setShapeTransform(shapeTrans);

        for (int ctrY = yMin; ctrY <= yMax; ctrY++) {
          final int offsetY = xDim * ctrY;
          for (int ctrX = xMin; ctrX <= xMax; ctrX++) {
            // the index to access
            final int offset = ctrX + offsetY + sliceOffset;

            // first store for undo-ability
            final long oldMaskData = roiBuffer.getCurrent(offset);
            // One value is stored per visited voxel, in loop order with x varying fastest.
            undoClipboard.put(oldMaskData);

            if (shape.transformedShapeContains(ctrX, ctrY))
              roiBuffer.putCurrent(offset, oldMaskData | MASKS[adjustingROI]);
            else
              roiBuffer.putCurrent(offset, oldMaskData & ~MASKS[adjustingROI]);
          }
        }
      }
    } else if (sliceDirection == 1) {
      // x,z ranges could shift, we need to make sure we can edit the new area
      Rectangle sliceBounds = new Rectangle(xMin, zMin, xMax - xMin + 1, zMax - zMin + 1);
      Rectangle transformedSliceBounds = shapeTrans.createTransformedShape(
              sliceBounds).getBounds();
      Rectangle unionBounds = sliceBounds.union(transformedSliceBounds).getBounds();

      xMin = Math.max(0, unionBounds.x);
      xMax = Math.min(xDim - 2, unionBounds.x + unionBounds.width);
      zMin = Math.max(0, unionBounds.y);
      zMax = Math.min(zDim - 2, unionBounds.y + unionBounds.height);

      // update for changed ranges
      willChangeROI(new ImageBounds(xMin, xMax, yMin, yMax, zMin, zMax), false, sliceDirection, false, !reset);
      for (int ctrY = yMin; ctrY <= yMax; ctrY++) {
        pb.setValue(ctrY);

        final int sliceOffset = xDim * ctrY;

        shape = getShape(ctrY, sliceDirection, screenTrans, adjustingROI, false)[adjustingROI];
        shape.setShapeTransform(shapeTrans);

        for (int ctrZ = zMin; ctrZ <= zMax; ctrZ++) {
          final int offsetZ = xDim * yDim * ctrZ;

          for (int ctrX = xMin; ctrX <= xMax; ctrX++) {
            final int offset = ctrX + sliceOffset + offsetZ;

            // first store for undo-ability
            final long oldMaskData = roiBuffer.getCurrent(offset);
            undoClipboard.put(oldMaskData);

            if (shape.transformedShapeContains(ctrX, ctrZ))
              roiBuffer.putCurrent(offset, oldMaskData | MASKS[adjustingROI]);
            else
              roiBuffer.putCurrent(offset, oldMaskData & ~MASKS[adjustingROI]);
          }
        }
      }
    } else {
      // y,z ranges could shift, we need to make sure we can edit the new area
      Rectangle sliceBounds = new Rectangle(yMin, zMin, yMax - yMin + 1, zMax - zMin + 1);
      Rectangle transformedSliceBounds = shapeTrans.createTransformedShape(
              sliceBounds).getBounds();
      Rectangle unionBounds = sliceBounds.union(transformedSliceBounds).getBounds();

      yMin = Math.max(0, unionBounds.x);
      yMax = Math.min(yDim - 2, unionBounds.x + unionBounds.width);
      zMin = Math.max(0, unionBounds.y);
      zMax = Math.min(zDim - 2, unionBounds.y + unionBounds.height);

      // update for changed ranges
      willChangeROI(new ImageBounds(xMin, xMax, yMin, yMax, zMin, zMax), false, sliceDirection, false, !reset);
      for (int ctrX = xMin; ctrX <= xMax; ctrX++) {
        pb.setValue(ctrX);

        shape = getShape(ctrX, 2, screenTrans, adjustingROI, false)[adjustingROI];
        shape.setShapeTransform(shapeTrans);

        for (int ctrZ = zMin; ctrZ <= zMax; ctrZ++) {
          final int offsetZ = xDim * yDim * ctrZ;

          for (int ctrY = yMin; ctrY <= yMax; ctrY++) {
            final int offset = ctrX + xDim * ctrY + offsetZ;

            // first store for undo-ability
            final long oldMaskData = roiBuffer.getCurrent(offset);
            undoClipboard.put(oldMaskData);

            if (shape.transformedShapeContains(ctrY, ctrZ))
              roiBuffer.putCurrent(offset, oldMaskData | MASKS[adjustingROI]);
            else
              roiBuffer.putCurrent(offset, oldMaskData & ~MASKS[adjustingROI]);
          }
        }
      }
    }

    // Only the last slice's shape is reset to identity; the others are dropped when the loop moves
    // on.
    shape.setShapeTransform(new AffineTransform());

    finishedChangingROI("shape edit propagated",
            MASKS[adjustingROI], -1);
    // Used flags are refreshed because a move can empty or fill slices.
    updateUsedROIs(roiBuffer.getSelected());
  }

  /**
   * Mirrors the selected ROIs within each slice about the axis, keeping the original and adding
   * the copy. With isVertical the flip is across a column of the first in-plane axis; otherwise it
   * is across a row of the second.
   */
  private void doReflection(final ImageBounds bounds, final int sliceDirection, final int axis, final boolean isVertical) {
    // Read before willUseROI, so the choice between the selected bits and the current ROI bit uses
    // the state from before this call.
    final boolean isCurrentUsed = isUsed(currentROI);

    if (!isCurrentUsed)
      willUseROI(currentROI);

    willChangeROI(bounds, isUsing4dROI(), sliceDirection, false, true);

    // If this is a 4D volume we should use a progress meter for the series
    // otherwise only use one if needed
    final boolean showProgressSeries = isUsing4dROI();
    // A 4D edit tracks progress per time point; a 3D one tracks per slice, and only when
    // needsProgressMeter() asks for it.
    final boolean showProgress = !showProgressSeries && needsProgressMeter();

    ProgressMeter pb = null;
    if (showProgressSeries) {
      pb = user.makeProgressMeter();
      pb.setDescription("Reflecting");
      pb.start(0, 0, bounds.getMaxT());
    } else if (showProgress) {
      pb = user.makeProgressMeter();
      pb.setDescription("Reflecting");
      if (sliceDirection == 0)
        pb.start(0, 0, zDim);
      else if (sliceDirection == 1)
        pb.start(0, 0, yDim);
      else
        pb.start(0, 0, xDim);
    }

    // allocate buffer for one 2d image
    final long[] slice = makeLongSliceBuffer(sliceDirection);

    final long selectedROIs = roiBuffer.getSelected();

    // slice direction 0 (z-plane): reflect within each xy slice about the axis
    if (sliceDirection == 0) {
      for (int ctrT = bounds.getMinT(); ctrT <= bounds.getMaxT(); ctrT++) {
        if (showProgressSeries) pb.setValue(ctrT);
        // Without a 4D ROI every pass over t reads and writes frame 0.
        final int roiT = isUsing4dROI() ? ctrT : 0;

        for (int ctrZ = bounds.getMinZ(); ctrZ <= bounds.getMaxZ(); ctrZ++) {
          final int offsetZ = xDim * yDim * ctrZ;
          if (showProgress) pb.setValue(ctrZ);

          for (int ctrY = bounds.getMinY(); ctrY <= bounds.getMaxY(); ctrY++) {
            final int offsetY = ctrY * xDim;

            for (int ctrX = bounds.getMinX(); ctrX <= bounds.getMaxX(); ctrX++) {
              final int offsetX = ctrX;
              final int offset = offsetZ + offsetY + offsetX;

              // first store for undo-ability
              final long oldMaskData = roiBuffer.get(offset, roiT);
              undoClipboard.put(oldMaskData);

              if (isVertical) {
                // Mirror position is 2*axis - ctrX. Example: axis 10 and ctrX 13 give 7. Targets
                // outside 0..xDim-2 are dropped.
                final int flip = axis - ctrX + axis;
                final int offsetReflectionX = (flip >= 0 && flip < xDim - 1) ? flip : -1;

                // The first pass only fills the slice buffer and reads the unmodified mask.
                // Writing straight into roiBuffer would let later voxels read values that were
                // already reflected.
                if (offsetReflectionX != -1 && (oldMaskData & selectedROIs) != 0)
                  slice[offsetY + offsetReflectionX] = oldMaskData & selectedROIs;
                else if (offsetReflectionX != -1)
                  slice[offsetY + offsetReflectionX] = 0;
              } else {
                // Same mirror rule on rows; the result is scaled by xDim to become a row offset in
                // the buffer.
                final int flip = axis - ctrY + axis;
                final int offsetReflectionY = (flip >= 0 && flip < yDim - 1) ? flip * xDim : -1;

                if (offsetReflectionY != -1 && (oldMaskData & selectedROIs) != 0)
                  slice[offsetReflectionY + offsetX] = oldMaskData & selectedROIs;
                else if (offsetReflectionY != -1)
                  slice[offsetReflectionY + offsetX] = 0;
              }
            }
          }

          for (int ctrY = bounds.getMinY(); ctrY <= bounds.getMaxY(); ctrY++) {
            final int offsetY = ctrY * xDim;

            for (int ctrX = bounds.getMinX(); ctrX <= bounds.getMaxX(); ctrX++) {
              final int offsetX = ctrX;
              final int offset = offsetZ + offsetY + offsetX;
              final long oldMaskData = roiBuffer.get(offset, roiT);

              // Just copy over the ROIs for the current slice and ctrX
              if (slice[offsetY + offsetX] != 0) {
                if (isCurrentUsed)
                  roiBuffer.put(offset, roiT, oldMaskData | slice[offsetY + offsetX]);
                else
                  roiBuffer.put(offset, roiT, oldMaskData | MASKS[currentROI]);
              }
            }
          }
        }
      }
    }
    // slice direction 1 (y-plane): reflect within each xz slice about the axis
    else if (sliceDirection == 1) {
      for (int ctrT = bounds.getMinT(); ctrT <= bounds.getMaxT(); ctrT++) {
        if (showProgressSeries) pb.setValue(ctrT);
        final int roiT = isUsing4dROI() ? ctrT : 0;

        for (int ctrY = bounds.getMinY(); ctrY <= bounds.getMaxY(); ctrY++) {
          final int offsetY = xDim * ctrY;
          if (showProgress) pb.setValue(ctrY);

          for (int ctrZ = bounds.getMinZ(); ctrZ <= bounds.getMaxZ(); ctrZ++) {
            final int offsetZ = ctrZ * yDim * xDim;

            for (int ctrX = bounds.getMinX(); ctrX <= bounds.getMaxX(); ctrX++) {
              final int offsetX = ctrX;
              final int offset = offsetZ + offsetY + offsetX;

              // first store for undo-ability
              final long oldMaskData = roiBuffer.get(offset, roiT);
              undoClipboard.put(oldMaskData);


              if (isVertical) {
                final int flip = axis - ctrX + axis;
                final int offsetReflectionX = (flip >= 0 && flip < xDim - 1) ? flip : -1;

                if (offsetReflectionX != -1 && (oldMaskData & selectedROIs) != 0)
                  slice[ctrZ*xDim+offsetReflectionX] = oldMaskData & selectedROIs;
                else if (offsetReflectionX != -1)
                  slice[ctrZ*xDim+offsetReflectionX] = 0;
              } else {
                final int flip = axis - ctrZ + axis;
                // In an xz slice a z row starts at z*xDim.
                final int offsetReflectionZ = (flip >= 0 && flip < zDim - 1) ? flip * xDim : -1;

                if (offsetReflectionZ != -1 && (oldMaskData & selectedROIs) != 0)
                  slice[offsetReflectionZ+offsetX] = oldMaskData & selectedROIs;
                else if (offsetReflectionZ != -1)
                  slice[offsetReflectionZ+offsetX] = 0;
              }
            }
          }

          for (int ctrZ = bounds.getMinZ(); ctrZ <= bounds.getMaxZ(); ctrZ++) {
            final int offsetZ = ctrZ * yDim * xDim;

            for (int ctrX = bounds.getMinX(); ctrX <= bounds.getMaxX(); ctrX++) {
              final int offsetX = ctrX;
              final int offset = offsetZ + offsetY + offsetX;

              final long oldMaskData = roiBuffer.get(offset, roiT);

              // Just copy over the ROIs for the current slice and ctrZ
              if (slice[ctrZ*xDim+offsetX] != 0) {
                if (isCurrentUsed)
                  roiBuffer.put(offset, roiT, oldMaskData | slice[ctrZ*xDim+offsetX]);
                else
                  roiBuffer.put(offset, roiT, oldMaskData | MASKS[currentROI]);
              }
            }
          }
        }
      }
    }
    // slice direction 2 (x-plane): reflect within each yz slice about the axis
    else if (sliceDirection == 2) {
      for (int ctrT = bounds.getMinT(); ctrT <= bounds.getMaxT(); ctrT++) {
        if (showProgressSeries) pb.setValue(ctrT);
        final int roiT = isUsing4dROI() ? ctrT : 0;

        for (int ctrX = bounds.getMinX(); ctrX <= bounds.getMaxX(); ctrX++) {
          final int offsetX = ctrX;
          if (showProgress) pb.setValue(ctrX);

          for (int ctrZ = bounds.getMinZ(); ctrZ <= bounds.getMaxZ(); ctrZ++) {
            final int offsetZ = ctrZ * yDim * xDim;

            for (int ctrY = bounds.getMinY(); ctrY <= bounds.getMaxY(); ctrY++) {
              final int offsetY = ctrY * xDim;
              final int offset = offsetZ + offsetY + offsetX;

              // first store for undo-ability
              final long oldMaskData = roiBuffer.get(offset, roiT);
              undoClipboard.put(oldMaskData);


              if (isVertical) {
                final int flip = axis - ctrY + axis;
                final int offsetReflectionY = (flip >= 0 && flip < yDim - 1) ? flip : -1;

                if (offsetReflectionY != -1 && (oldMaskData & selectedROIs) != 0)
                  slice[ctrZ * yDim + offsetReflectionY] = oldMaskData & selectedROIs;
                else if (offsetReflectionY != -1)
                  slice[ctrZ * yDim + offsetReflectionY] = 0;
              } else {
                final int flip = axis - ctrZ + axis;
                // In a yz slice a z row starts at z*yDim, with y as the column.
                final int offsetReflectionZ = (flip >= 0 && flip < zDim - 1) ? flip * yDim : -1;

                if (offsetReflectionZ != -1 && (oldMaskData & selectedROIs) != 0)
                  slice[offsetReflectionZ + ctrY] = oldMaskData & selectedROIs;
                else if (offsetReflectionZ != -1)
                  slice[offsetReflectionZ + ctrY] = 0;
              }
            }
          }

          for (int ctrZ = bounds.getMinZ(); ctrZ <= bounds.getMaxZ(); ctrZ++) {
            final int offsetZ = ctrZ * yDim * xDim;

            for (int ctrY = bounds.getMinY(); ctrY <= bounds.getMaxY(); ctrY++) {
              final int offsetY = ctrY * xDim;
              final int offset = offsetZ + offsetY + offsetX;
              final long oldMaskData = roiBuffer.get(offset, roiT);

              // Just copy over the ROIs for the current slice and ctrZ
              if (slice[ctrZ * yDim + ctrY] != 0) {

                if (isCurrentUsed)
                  roiBuffer.put(offset, roiT, oldMaskData | slice[ctrZ * yDim + ctrY]);
                else
                  roiBuffer.put(offset, roiT, oldMaskData | MASKS[currentROI]);
              }
            }
          }
        }
      }
    }

    // The reported mask matches what was written: the selected bits, or the current ROI bit when
    // that ROI had been unused.
    finishedChangingROI("reflected", isCurrentUsed ? roiBuffer.getSelected() : MASKS[currentROI], -1);

    // Sets the meter to its maximum so it shows as complete.
    if (showProgress || showProgressSeries)
      pb.setValue(pb.getMax());
  }

}
