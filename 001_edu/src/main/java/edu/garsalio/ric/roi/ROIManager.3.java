package edu.garsalio.ric.roi;

import edu.garsalio.ric.utilities.ProgressBar;
import edu.garsalio.ric.utilities.ProgressBarListener;
import edu.garsalio.ric.volume.Coordinate;
import edu.garsalio.ric.volume.ImageBounds;
import edu.garsalio.ric.volume.Volume;
import edu.garsalio.ric.volume.VoxelDimensions;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.nio.ByteBuffer;

/**
 * Keeps the ROI masks of a volume in one bit-packed buffer (one bit per ROI)
 * and handles edits of them, with undo.
 **/
public class ROIManager implements ROIMaskManager {

  /** Marks that the mask has changed. **/
  public boolean isDirty;
  public boolean hasUndo, hasRedo, editingDisabled;
  /**
   * Bit n of each mask matches storedMask[n], so at most eight ROIs.
   */
  private byte usedROIs, selectedROIs; //Bitmasks of used and selected rois
  private int xDim, yDim, zDim; //number of voxels in each for making and sizing arrays
  private int currentROI;
  private ByteBuffer maskBuffer;
  private ROIManagerROI[] rois;
  private ROIManagerUser user;
  private ProgressBarListener pbListener;
  private ROIClipboard undoClipboard;

  /**
   * Bit for ROI n. The last entry is cast because 128 is out of range for a signed byte and
   * becomes -128.
   */
  public static final byte[] storedMask = {1, 2, 4, 8, 16, 32, 64, (byte) 128};


  /**
   * Thrown when the user is closing. It is caught apart from other errors so no error dialog is
   * shown.
   */
  class KillException extends Exception {
    private static final long serialVersionUID = 1L;

    public KillException() {
      super();
    }

    /**
     * Keeps the given KillException as the cause.
     */
    public KillException(KillException e) {
      super(e);
    }

    public String getMessage() {
      return "Process killed! " + super.getMessage();
    }
  }

  /**
   * Writes a shape into the current ROI's mask on one slice, optionally
   * limited to voxels whose value lies within the threshold range.
   */
  public void setShape(int index, int sliceDirection, Shape shape1, boolean makeUndoable, boolean isRealShape, double minThresh, double maxThresh) {
    // Modes are read once, so a change made during the edit does not affect it.
    boolean nVTMode = user.isCurrentIndexTransformMode();
    boolean wVTMode = user.isCurrentWorldTransformMode();
    boolean worldMode = user.isWorldMode();
    Coordinate crd = new Coordinate();
    Volume v = user.getBaseVolume();
    VoxelDimensions vd = v.getVoxelDimensions();
    Volume curRealVol = user.getCurrentVolume();
    double xsize = vd.getXSize(), ysize = vd.getYSize(), zsize = vd.getZSize();

    Rectangle r = shape1.getBounds();
    // The ROI is marked used before the edit. It is unmarked again below if the result is empty.
    isDirty = true;
    usedROIs |= storedMask[currentROI];
    // Drops undo in all clipboards, so only this edit can be undone.
    if (makeUndoable) {
      user.resetAllClipboardsUndo();
    }
    hasUndo = true;
    hasRedo = false;
    // Blocks other edits, such as propogateSetShape, while the buffer is being written.
    editingDisabled = true;
    try {
      undoClipboard.initializePutting();
      if (sliceDirection == 0) {
        // The loops stop before x2 and y2, so the undo range ends at x2 - 1 and y2 - 1 to match.
        // For example, r.x = -3, width 10 and xDim 256 give x1 = 0, x2 = 7, so columns 0 to 6 are
        // visited.
        int x1 = Math.max(0, r.x), x2 = Math.min(xDim - 1, r.x + r.width), y1 = Math.max(0, r.y), y2 = Math.min(yDim - 1, r.y + r.height);
        setUndoDimensions(x1, x2 - 1, y1, y2 - 1, index, index, sliceDirection);
        // Voxel (x, y, z) sits at x + xDim*y + xDim*yDim*z in the buffer. For example, with xDim =
        // yDim = 256, voxel (3, 2, 1) is at 3 + 512 + 65536 = 66051.
        int z = xDim * yDim * index;

        for (int i, y = y1; y < y2; y++) {
          i = xDim * y;
          for (int newVal, x = x1; x < x2; x++) {
            // Checked on every voxel so closing the program stops a long edit at once.
            if (user.isClosing()) {
              throw new KillException();
            }
            newVal = x + i + z;
            byte cur = maskBuffer.get(newVal);
            // The old byte is stored before any change, in loop order. That order must match the
            // range given to setUndoDimensions, or undo restores the wrong voxels.
            undoClipboard.put(cur);
            if (isRealShape) {
              double voxelValue ;
			if (worldMode) {
                crd.setValues(x, y, index);
                user.convertIndexToWorldCoordinate(crd);
                if (wVTMode) {
                  voxelValue = curRealVol.getVoxelValueAtCoordinate(crd.xDbl, crd.yDbl, crd.zDbl, true);
                } else {
                  voxelValue = curRealVol.getVoxelValueAtCoordinate(crd.xDbl, crd.yDbl, crd.zDbl, false);
                }
              } else {
				  if (nVTMode) {
					  voxelValue = curRealVol.getVoxelValueAtMM(x * xsize, y * ysize, index * zsize, true, true);
				  } else {
					  voxelValue = curRealVol.getVoxelValueAtMM(x * xsize, y * ysize, index * zsize, false, true);
				  }
			  }	
              // The test uses the voxel centre, so a voxel counts only if its middle lies in the
              // shape.
              if (shape1.contains(x + .5, y + .5)) {
                // Inside the shape, in-range voxels gain the ROI bit and out-of-range voxels lose
                // it. Voxels outside the shape are never touched.
                if (voxelValue >= minThresh && voxelValue <= maxThresh) {
                  maskBuffer.put(newVal, (byte) (cur | storedMask[currentROI]));
				} else {
                  maskBuffer.put(newVal, (byte) (cur & ~storedMask[currentROI]));
				}
              }
            } else if (shape1.contains(x + .5, y + .5)) {
              maskBuffer.put(newVal, (byte) (cur | storedMask[currentROI]));
            }
          }
        }
      } else if (sliceDirection == 1) {

        // In this direction the shape's x is voxel x and the shape's y is voxel z. The slice index
        // is the y coordinate.
        int x1 = Math.max(0, r.x), x2 = Math.min(xDim - 1, r.x + r.width), z1 = Math.max(0, r.y), z2 = Math.min(zDim - 1, r.y + r.height);
        setUndoDimensions(x1, x2 - 1, index, index, z1, z2 - 1, sliceDirection);
        int newVal, b = xDim * index;
        byte a;

        for (int i, z = z1; z < z2; z++) {
          i = xDim * yDim * z;
          for (int x = x1; x < x2; x++) {
            if (user.isClosing()) {
              throw new KillException();
            }
            newVal = x + b + i;
            a = maskBuffer.get(newVal);
            undoClipboard.put(a);
            if (isRealShape) {
              double voxelValue ;
			if (worldMode) {
                crd.setValues(x, index, z);
                user.convertIndexToWorldCoordinate(crd);
                if (wVTMode) {

                  voxelValue = curRealVol.getVoxelValueAtCoordinate(crd.xDbl, crd.yDbl, crd.zDbl, true);
                } else {
                  voxelValue = curRealVol.getVoxelValueAtCoordinate(crd.xDbl, crd.yDbl, crd.zDbl, false);
                }

              } else {
				  if (nVTMode) {
					  voxelValue = curRealVol.getVoxelValueAtMM(x * xsize, index * ysize, z * zsize, true, true);
				  } else {
					  voxelValue = curRealVol.getVoxelValueAtMM(x * xsize, index * ysize, z * zsize, false, true);
				  }
			  }	
              if (shape1.contains(x + .5, z + .5)) {
                if (voxelValue >= minThresh && voxelValue <= maxThresh) {
                  maskBuffer.put(newVal, (byte) (a | storedMask[currentROI]));
				} else {
                  maskBuffer.put(newVal, (byte) (a & ~storedMask[currentROI]));
				}
              }
            } else if (shape1.contains(x + .5, z + .5)) {
              maskBuffer.put(newVal, (byte) (a | storedMask[currentROI]));
            }
          }
        }
      }

      else {
        // In this direction the shape's x is voxel y and the shape's y is voxel z. The slice index
        // is the x coordinate.
        int y1 = Math.max(0, r.x), y2 = Math.min(yDim - 1, r.x + r.width), z1 = Math.max(0, r.y), z2 = Math.min(zDim - 1, r.y + r.height);
        setUndoDimensions(index, index, y1, y2 - 1, z1, z2 - 1, sliceDirection);
        int newVal, a = xDim * yDim;

        for (int b, z = z1; z < z2; z++) {
          b = a * z;
          for (int y = y1; y < y2; y++) {
            if (user.isClosing()) {
              throw new KillException();
            }
            newVal = index + xDim * y + b;
            byte cur = maskBuffer.get(newVal);
            undoClipboard.put(cur);
            if (isRealShape) {

              double voxelValue;
			if (worldMode) {
                crd.setValues(index, y, z);
                user.convertIndexToWorldCoordinate(crd);
                if (wVTMode) {
                  voxelValue = curRealVol.getVoxelValueAtCoordinate(crd.xDbl, crd.yDbl, crd.zDbl, true);
                } else {
                  voxelValue = curRealVol.getVoxelValueAtCoordinate(crd.xDbl, crd.yDbl, crd.zDbl, false);
                }
              } else {
				  if (nVTMode) {
					  voxelValue = curRealVol.getVoxelValueAtMM(index * xsize, y * ysize, z * zsize, true, true);
				  } else {
					  voxelValue = curRealVol.getVoxelValueAtMM(index * xsize, y * ysize, z * zsize, false, true);
				  }
			  }	
              if (shape1.contains(y + .5, z + .5)) {
                if (voxelValue >= minThresh && voxelValue <= maxThresh) {
                  maskBuffer.put(newVal, (byte) (cur | storedMask[currentROI]));
				} else {
                  maskBuffer.put(newVal, (byte) (cur & ~storedMask[currentROI]));
				}
              }
            } else if (shape1.contains(y + .5, z + .5)) {
              maskBuffer.put(newVal, (byte) (cur | storedMask[currentROI]));
            }
          }
        }
      }
      undoClipboard.finishPutting();

      // An edit can leave the ROI with no voxels. Its used bit is then dropped, and selection is
      // cut back so it stays a subset of usedROIs.
      if (isEmptyOf(currentROI)) { //It is going from used to cleared
        isDirty = true;
        usedROIs &= ~storedMask[currentROI];
        // Keeps selected ROIs a subset of used ROIs.
        selectedROIs &= usedROIs;
      }
      editingDisabled = false;
      user.roiHasChanged(rois[currentROI], "real shape made");
    } catch (KillException e) {
      System.err.println("Error accessing work files!");
      System.err.println("Exception: " + e.getMessage());
      if (Volume.PRINT_STACK_TRACES) {
        e.printStackTrace(System.err);
      }
      editingDisabled = false;
    } catch (Exception e) {
      System.err.println("Error accessing work files!");
      System.err.println("Exception: " + e.getMessage());
      if (Volume.PRINT_STACK_TRACES) {
        e.printStackTrace(System.err);
      }
      user.showErrorDialog("Problem accessing work files!", "Image Operation Failed");
      editingDisabled = false;
      user.roiHasChanged(rois[currentROI], null);
    }
  }

  /*****************************************
   * Replaces the given ROI on one slice with the transformed shape,
   * resetting the undo clipboards.
   *****************************************/
  public void setShape(int index, int sliceDirection, ROIShape shape, int value) {
    setShape(index, sliceDirection, shape, value, true);
  }

  /**
   * The parameter currentROI shadows the field. The bit edits use the parameter, while the final
   * notice passes the field's ROI.
   */
  public void setShape(int index, int sliceDirection, ROIShape shape, int currentROI, boolean makeRedoable) {
	  isDirty = true;
	  usedROIs |= storedMask[currentROI];
	  if (makeRedoable) {
		  user.resetAllClipboardsUndo();
	  }
	  hasUndo = true;
	  hasRedo = false;
	  editingDisabled = true;
	  try {
		  undoClipboard.initializePutting();
		  if (sliceDirection == 0) {
			  // The whole slice is visited except the last row and column. The inclusive undo
			  // range of 0 to xDim - 2 matches the loop bound of xDim - 1.
			  setUndoDimensions(0, xDim - 2, 0, yDim - 2, index, index, sliceDirection);
			  int z = xDim * yDim * index, i, newVal;
			  byte cur;
			  for (int y = 0; y < yDim - 1; y++) {
				  i = xDim * y;
				  for (int x = 0; x < xDim - 1; x++) {
					  if (user.isClosing()) {
						  throw new KillException();
					  }
					  newVal = x + i + z;
					  cur = maskBuffer.get(newVal);
					  undoClipboard.put(cur);
					  // Every visited voxel is either set or cleared, so the ROI on this slice is
					  // replaced, not added to.
					  if (shape.transformedShapeContains(x, y)) {
						  maskBuffer.put(newVal, (byte) (cur | storedMask[currentROI]));
					  } else {
						  maskBuffer.put(newVal, (byte) (cur & ~storedMask[currentROI]));
					  }
				  }
			  }
		  } else if (sliceDirection == 1) {
			  setUndoDimensions(0, xDim - 2, index, index, 0, zDim - 2, sliceDirection);
			  byte a;
			  int newVal;
			  int b = xDim * index;
			  for (int i, z = 0; z < zDim - 1; z++) {
				  i = xDim * yDim * z;
				  for (int x = 0; x < xDim - 1; x++) {
					  if (user.isClosing()) {
						  throw new KillException();
					  }
					  newVal = x + b + i;
					  a = maskBuffer.get(newVal);
					  undoClipboard.put(a);
					  if (shape.transformedShapeContains(x, z)) {
						  maskBuffer.put(newVal, (byte) (a | storedMask[currentROI]));
					  } else {
						  maskBuffer.put(newVal, (byte) (a & ~storedMask[currentROI]));
					  }
				  }
			  }
		  }
		  else {
			  setUndoDimensions(index, index, 0, yDim - 2, 0, zDim - 2, sliceDirection);
			  int newVal;
			  for (int b, z = 0; z < zDim - 1; z++) {
				  b = xDim * yDim * z;
				  for (int y = 0; y < yDim - 1; y++) {
					  if (user.isClosing()) {
						  throw new KillException();
					  }
					  newVal = index + xDim * y + b;
					  byte cur = maskBuffer.get(newVal);
					  undoClipboard.put(cur);
					  if (shape.transformedShapeContains(y, z)) {
						  maskBuffer.put(newVal, (byte) (cur | storedMask[currentROI]));
					  } else {
						  maskBuffer.put(newVal, (byte) (cur & ~storedMask[currentROI]));
					  }
				  }
			  }
		  }
		  undoClipboard.finishPutting();

		  if (isEmptyOf(currentROI)) { // It is going from used to cleared
			  isDirty = true;
			  usedROIs &= ~storedMask[currentROI];
			  selectedROIs &= usedROIs;
		  }
		  editingDisabled = false;
		  user.roiHasChanged(rois[this.currentROI], "shape adjusted");
	  } catch (KillException e) {
		  System.err.println("Error accessing work files!");
		  System.err.println("Exception: " + e.getMessage());
		  if (Volume.PRINT_STACK_TRACES) {
			  e.printStackTrace(System.err);
		  }
		  editingDisabled = false;
	  } catch (Exception e) {
		  System.err.println("Error accessing work files!");
		  System.err.println("Exception: " + e.getMessage());
		  if (Volume.PRINT_STACK_TRACES) {
			  e.printStackTrace(System.err);
		  }
		  user.showErrorDialog("Problem accessing work files!", "Image Operation Failed");
		  editingDisabled = false;
		  user.roiHasChanged(rois[this.currentROI], null);
	  }
}

  /**
   * Applies a shape transform to the given ROI on every slice within the
   * bounds of the selected ROIs, on a background thread.
   */
  public void propogateSetShape(int sliceDirection, final AffineTransform oldToNew
                                , final AffineTransform nT, final int adjustingROI) {
    propogateSetShape(sliceDirection, oldToNew, nT, adjustingROI, true);
  }


  /**
   * Does nothing if another edit holds editingDisabled. Otherwise the work runs on a new thread,
   * and this method returns before it ends.
   */
  public void propogateSetShape(int sliceDirection, final AffineTransform oldToNew
                                , final AffineTransform nT, final int adjustingROI, final boolean makeRedoable) {
    if (editingDisabled) {
      return;
    }
    editingDisabled = true;
    (new Thread(new Runnable() {
        public void run() {
          int minY;
          int maxY;
          int minZ;
          int maxZ;
          int minX;
          int maxX;
          ProgressBar pb = new ProgressBar(pbListener, "Updating ROI");
          isDirty = true;
          usedROIs |= storedMask[adjustingROI];
          if (makeRedoable) {
            user.resetAllClipboardsUndo();
          }
          hasUndo = true;
          hasRedo = false;

          ROIShape rshape = null;

          // The region comes from the selected ROIs, not only adjustingROI. Without bounds nothing
          // is written.
          ImageBounds iB = getROIBounds(selectedROIs);
          if (iB == null) {
            return;
          }
          minZ = iB.getMinZ();
          maxZ = iB.getMaxZ();
          minY = iB.getMinY();
          maxY = iB.getMaxY();
          minX = iB.getMinX();
          maxX = iB.getMaxX();
          try {
            undoClipboard.initializePutting();

            editingDisabled = true;
            if (sliceDirection == 0) {
              int z1 = minZ;
              int z2 = maxZ;
              pb.init(minZ, z1, z2);
              // Bounds are inclusive, hence the + 1. For example, minX 10 and maxX 19 give width
              // 10.
              Rectangle r = new Rectangle(minX, minY, maxX - minX + 1, maxY - minY + 1);
              // The box is joined with its transformed image. Voxels the shape leaves are then
              // cleared and voxels it moves onto are set.
              r = r.union(oldToNew.createTransformedShape(r).getBounds()).getBounds();

              // Clamped to dim - 2 with inclusive loops, so the last row and column are never
              // visited, as in the other setShape.
              int x1 = Math.max(0, r.x), x2 = Math.min(xDim - 2, r.x + r.width), y3 = Math.max(0, r.y), y4 = Math.min(yDim - 2, r.y + r.height);
              setUndoDimensions(x1, x2, y3, y4, z1, z2, sliceDirection);

              for (int z = z1; z <= z2; z++) {
                int i = xDim * yDim * z;
                pb.setValue(z);
                // Each slice's shape is read from the mask just before that slice is rewritten,
                // then moved by oldToNew. Every slice moves its own outline.
                rshape = getShape(z, 0, nT, adjustingROI)[adjustingROI];
                rshape.setShapeTransform(oldToNew);

                for (int j = y3; j <= y4; j++) {
                  int i1 = xDim * j;
                  for (int k = x1; k <= x2; k++) {
                    if (user.isClosing()) {
                      throw new KillException();
                    }
                    int newVal = k + i1 + i;
                    byte cur = maskBuffer.get(newVal);
                    undoClipboard.put(cur);
                    if (rshape.transformedShapeContains(k, j)) {
                      maskBuffer.put(newVal, (byte) (cur | storedMask[adjustingROI]));
                    } else {
                      maskBuffer.put(newVal, (byte) (cur & ~storedMask[adjustingROI]));
                    }
                  }
                }
              }
            }else if (sliceDirection == 1) {
              int y1 = minY;
              int y2 = maxY;
              pb.init(minY, y1, y2);
              Rectangle r = new Rectangle(minX, minZ, maxX - minX + 1, maxZ - minZ + 1);
              r = r.union(oldToNew.createTransformedShape(r).getBounds()).getBounds();

              int x1 = Math.max(0, r.x), x2 = Math.min(xDim - 2, r.x + r.width), y3 = Math.max(0, r.y), y4 = Math.min(zDim - 2, r.y + r.height);
              // The undo range is always given in x, y, z order. Here y1 to y2 is the slice range
              // and y3 to y4 is the z range.
              setUndoDimensions(x1, x2, y1, y2, y3, y4, sliceDirection);

              for (int y = y1; y <= y2; y++) {
                int i = xDim * y;
                pb.setValue(y);
                rshape = getShape(y, 1, nT, adjustingROI)[adjustingROI];
                rshape.setShapeTransform(oldToNew);

                for (int k, z = y3; z <= y4; z++) {
                  k = xDim * yDim * z;
                  for (int x = x1; x <= x2; x++) {
                    if (user.isClosing()) {
                      throw new KillException();
                    }
                    int newVal = x + i + k;
                    byte cur = maskBuffer.get(newVal);
                    undoClipboard.put(cur);
                    if (rshape.transformedShapeContains(x, z)) {
                      maskBuffer.put(newVal, (byte) (cur | storedMask[adjustingROI]));
                    } else {
                      maskBuffer.put(newVal, (byte) (cur & ~storedMask[adjustingROI]));
                    }
                  }
                }
              }
            } else {

              int x1 = minX;
              int x2 = maxX;
              pb.init(minX, x1, x2);
              Rectangle r = new Rectangle(minY, minZ, maxY - minY + 1, maxZ - minZ + 1);
              r = r.union(oldToNew.createTransformedShape(r).getBounds()).getBounds();

              int y1 = Math.max(0, r.x), y2 = Math.min(yDim - 2, r.x + r.width), z1 = Math.max(0, r.y), z2 = Math.min(zDim - 2, r.y + r.height);
              // Here the slice range x1 to x2 goes first, with y and z clamped from the joined
              // box.
              setUndoDimensions(x1, x2, y1, y2, z1, z2, sliceDirection);

              for (int x = x1; x <= x2; x++) {
                pb.setValue(x);
                rshape = getShape(x, 2, nT, adjustingROI)[adjustingROI];
                rshape.setShapeTransform(oldToNew);

                for (int k, z = z1; z <= z2; z++) {
                  k = xDim * yDim * z;

                  for (int j = y1; j <= y2; j++) {
                    if (user.isClosing()) {
                      throw new KillException();
                    }
                    int newVal = x + xDim * j + k;
                    byte cur = maskBuffer.get(newVal);
                    undoClipboard.put(cur);

                    if (rshape.transformedShapeContains(j, z)) {
                      maskBuffer.put(newVal, (byte) (cur | storedMask[adjustingROI]));
                    } else {
                      maskBuffer.put(newVal, (byte) (cur & ~storedMask[adjustingROI]));
                    }
                  }
                }
              }
            }
            // editingDisabled is released before the used bits are tidied and the listeners are
            // told.
            undoClipboard.finishPutting();
            editingDisabled = false;

            if (isEmptyOf(adjustingROI)) { //It is going from used to cleared
              isDirty = true;
              usedROIs &= ~storedMask[adjustingROI];
              selectedROIs &= usedROIs;
            }
            // Resets the shape's transform so later drawing of this shape is not moved again.
            rshape.setShapeTransform(new AffineTransform());
            user.updateSelectedBoundsAndHandles();

            // The notice names the field's current ROI, which need not be adjustingROI.
            user.roiHasChanged(rois[currentROI], "shape adjusted");
          } catch (KillException e) {
            System.err.println("Error accessing work files!");
            System.err.println("Exception: " + e.getMessage());
            if (Volume.PRINT_STACK_TRACES) {
              e.printStackTrace(System.err);
            }
            pb.setValue(pb.getMax());
            editingDisabled = false;
          } catch (Exception e2) {
            System.err.println("Error accessing work files!");
            System.err.println("Exception: " + e2.getMessage());
            if (Volume.PRINT_STACK_TRACES) {
              e2.printStackTrace(System.err);
            }
            editingDisabled = false;
            pb.setValue(pb.getMax());
            user.showErrorDialog("Problem accessing work files!", "Image Operation Failed");
            rshape.setShapeTransform(new AffineTransform());
            user.updateSelectedBoundsAndHandles();
            user.roiHasChanged(rois[currentROI], null);
          }

        }
      })).start();
  }

  /*****************************************
   * Sets the shape with the remaining arguments left at their defaults.
   *****************************************/
  public void setShape(int index, int sliceDirection, boolean isRealShape, double minThresh, double maxThresh, boolean fillinside) {
    setShape(index, sliceDirection, isRealShape, minThresh, maxThresh, fillinside, 0, 0, false);
  }

}
