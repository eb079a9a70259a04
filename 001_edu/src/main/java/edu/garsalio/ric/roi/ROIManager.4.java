package edu.garsalio.ric.roi;
import edu.garsalio.ric.volume.Coordinate;
import edu.garsalio.ric.volume.ImageBounds;
import edu.garsalio.ric.volume.Volume;
import edu.garsalio.ric.volume.VoxelDimensions;
import java.awt.geom.AffineTransform;
import java.nio.ByteBuffer;

public class ROIManager implements ROIMaskManager {
  
  public boolean hasUndo;
  public boolean hasRedo;
  public boolean isDirty;
  public boolean editingDisabled;
  
  private byte usedROIs;
  private byte selectedROIs;
  
  private int xDim;
  private int yDim;
  private int zDim;
  
  private int currentROI;
  
  private byte[][] axialROIShapeData;
  private byte[][] coronalROIShapeData;
  private byte[][] sagittalROIShapeData;
  
  private ByteBuffer maskBuffer;
  
  private ROIShape[] axialROIShape;
  private ROIShape[] coronalROIShape;
  private ROIShape[] sagittalROIShape;
  
  private ROIManagerROI[] rois;
  
  private ROIManagerUser user;
  
  private ROIClipboard undoClipboard;
  
  /**
   * Each of the up to eight ROIs owns one bit of a voxel's mask byte, so ROI n is tested and set
   * with storedMask[n], e.g. ROI 3 uses 0x08.
   */
  public static final byte[] storedMask = {(byte)0x01, (byte)0x02, (byte)0x04, (byte)0x08, (byte)0x10, (byte)0x20, (byte)0x40, (byte)0x80};

  class KillException extends Exception {
    private static final long serialVersionUID = 1L;

    public KillException() {
      super();
    }
    
    public KillException(KillException ex) {
      super(ex);
    }

    @Override
    public String getMessage() {
      return "Process killed! " + super.getMessage();
    }
  }

  
  /**
   * Sets (mask true) or clears (mask false) the current ROI's bit across a slab of slices wherever
   * the drawn 2D shape has bit 0x08. With setWithOtherMask, a voxel changes only if the current
   * volume's value there lies in [min, max] inclusive.
   */
  public void setShape(int slice, int axis, boolean setWithOtherMask, double min, double max, boolean mask, int outsideSlices, int insideSlices, boolean allowRecursive) {
    boolean indexTransform = user.isCurrentIndexTransformMode();
    boolean worldTransform = user.isCurrentWorldTransformMode();
    boolean worldMode = user.isWorldMode();
    Coordinate coord = new Coordinate();
    VoxelDimensions voxDims = user.getBaseVolume().getVoxelDimensions();
    Volume otherVolume = user.getCurrentVolume();
    double xSize = voxDims.getXSize();
    double ySize = voxDims.getYSize();
    double zSize = voxDims.getZSize();
    
    isDirty = true;
    usedROIs |= storedMask[currentROI];
    
    user.resetAllClipboardsUndo();
    
    hasUndo = true;
    hasRedo = false;
    editingDisabled = true;
    
    try {
      undoClipboard.initializePutting();
      
      if (axis == 0) {
        // -1 means no limit on that side; the slab is then clamped to the volume by the min/max
        // below.
        if (outsideSlices == -1) outsideSlices = zDim;
        if (insideSlices == -1) insideSlices = zDim;
        
        int minZ = Math.max(0, slice - outsideSlices);
        int maxZ = Math.min(zDim - 2, slice + insideSlices);
          
        setUndoDimensions(0, xDim - 1, 0, yDim - 1, minZ, maxZ, axis);
          
        for (int z = minZ; z <= maxZ; z++) {
          // Linear offset is x + xDim*y + xDim*yDim*z; for 256x256 slices, voxel (3, 2, 1) is 3 +
          // 512 + 65536 = 66051.
          int zC = xDim * yDim * z;
          
          for (int y = 0; y < yDim; y++) {
            int yC = xDim * y;
            
            for (int x = 0; x < xDim; x++) {
              // Checked per voxel so a closing application stops the edit promptly; the catch
              // below then re-enables editing without a dialog.
              if (user.isClosing()) throw new KillException();
              
              int offset = x + yC + zC;
              byte currentData = maskBuffer.get(offset);
              // Each voxel's prior byte is stored before any change, in this loop nesting order,
              // for every voxel in the undo region, whether or not it is changed.
              undoClipboard.put(currentData);
              double value;
              
              if (setWithOtherMask) {
                // In world mode the index is mapped through the user's world coordinates;
                // otherwise the lookup uses millimetres from voxel size times index.
                if (worldMode) {
                  coord.setValues(x, y, z);
                  user.convertIndexToWorldCoordinate(coord);
                  
                  if (worldTransform) {
                    value = otherVolume.getVoxelValueAtCoordinate(coord.xDbl, coord.yDbl, coord.zDbl, true);
                  }
                  else {
                    value = otherVolume.getVoxelValueAtCoordinate(coord.xDbl, coord.yDbl, coord.zDbl, false);
                  }
                }
                else {
                  if (indexTransform) {
                    value = otherVolume.getVoxelValueAtMM(x * xSize, y * ySize, z * zSize, true, true);
                  }
                  else {
                    value = otherVolume.getVoxelValueAtMM(x * xSize, y * ySize, z * zSize, false, true);
                  }
                }
                
                if (mask) {
                  // Only voxels not already in the ROI are written, so existing bits stay
                  // untouched.
                  if ((axialROIShapeData[currentROI][x + xDim * y] & 0x08) == 0x08 && (currentData & storedMask[currentROI]) == 0x00 && value >= min && value <= max) {
                    maskBuffer.put(offset, (byte)(currentData | storedMask[currentROI]));
                  }
                }
                else {
                  if ((axialROIShapeData[currentROI][x + xDim * y] & 0x08) == 0x08 && (currentData & storedMask[currentROI]) != 0x00 && value >= min && value <= max) {
                    maskBuffer.put(offset, (byte)(currentData & ~storedMask[currentROI]));
                  }
                }
              }
              else {
                if ((axialROIShapeData[currentROI][x + xDim * y] & 0x08) == 0x08) {
                  if (mask) maskBuffer.put(offset, (byte)(currentData | storedMask[currentROI]));
                  else maskBuffer.put(offset, (byte)(currentData & ~storedMask[currentROI]));
                }
              }
            }
          }
        }
      }
      else if (axis == 1) {
        if (outsideSlices == -1) outsideSlices = yDim;
        if (insideSlices == -1) insideSlices = yDim;
          
        int minY = Math.max(0, slice - outsideSlices);
        int maxY = Math.min(yDim - 2, slice + insideSlices);
        
        setUndoDimensions(0, xDim - 1, minY, maxY, 0, zDim - 1, axis);
        
        for (int y = minY; y <= maxY; y++) {
          int yC = xDim * y;
          
          for (int z = 0; z < zDim; z++) {
            int zC = xDim * yDim * z;
            
            for (int x = 0; x < xDim; x++) {
              if (user.isClosing()) throw new KillException();
              
              int offset = x + yC + zC;
              byte currentData = maskBuffer.get(offset);
              undoClipboard.put(currentData);
              double value;
              
              if (setWithOtherMask) {
                if (worldMode) {
                  coord.setValues(x, y, z);
                  user.convertIndexToWorldCoordinate(coord);
                  
                  if (worldTransform) {
                    value = otherVolume.getVoxelValueAtCoordinate(coord.xDbl, coord.yDbl, coord.zDbl, true);
                  }
                  else {
                    value = otherVolume.getVoxelValueAtCoordinate(coord.xDbl, coord.yDbl, coord.zDbl, false);
                  }
                }
                else {
                  if (indexTransform) {
                    value = otherVolume.getVoxelValueAtMM(x * xSize, y * ySize, z * zSize, true, true);
                  }
                  else {
                    value = otherVolume.getVoxelValueAtMM(x * xSize, y * ySize, z * zSize, false, true);
                  }
                }
                
                if (mask) {
                  if ((coronalROIShapeData[currentROI][x + xDim * z] & 0x08) == 0x08 && (currentData & storedMask[currentROI]) == 0x00 && value >= min && value <= max) {
                    maskBuffer.put(offset, (byte)(currentData | storedMask[currentROI]));
                  }
                }
                else {
                  if ((coronalROIShapeData[currentROI][x + xDim * z] & 0x08) == 0x08 && (currentData & storedMask[currentROI]) != 0x00 && value >= min && value <= max) {
                    maskBuffer.put(offset, (byte)(currentData & ~storedMask[currentROI]));
                  }
                }
              }
              else {
                if ((coronalROIShapeData[currentROI][x + xDim * z] & 0x08) == 0x08) {
                  if (mask) maskBuffer.put(offset, (byte)(currentData | storedMask[currentROI]));
                  else maskBuffer.put(offset, (byte)(currentData & ~storedMask[currentROI]));
                }
              }
            }
          }
        }
      }
      else {
        if (outsideSlices == -1) outsideSlices = xDim;
        if (insideSlices == -1) insideSlices = xDim;
          
        int minX = Math.max(0, slice - outsideSlices);
        int maxX = Math.min(xDim - 2, slice + insideSlices);
        
        setUndoDimensions(minX, maxX, 0, yDim - 1, 0, zDim - 1, axis);
        
        for (int x = minX; x <= maxX; x++) {
          for (int z = 0; z < zDim; z++) {
            int zC = xDim * yDim * z;
            
            for (int y = 0; y < yDim; y++) {
              if (user.isClosing()) throw new KillException();
              
              int offset = x + xDim * y + zC;
              byte currentData = maskBuffer.get(offset);
              undoClipboard.put(currentData);
              double value;
              
              if (setWithOtherMask) {
                if (worldMode) {
                  coord.setValues(x, y, z);
                  user.convertIndexToWorldCoordinate(coord);
                  
                  if (worldTransform) {
                    value = otherVolume.getVoxelValueAtCoordinate(coord.xDbl, coord.yDbl, coord.zDbl, true);
                  }
                  else {
                    value = otherVolume.getVoxelValueAtCoordinate(coord.xDbl, coord.yDbl, coord.zDbl, false);
                  }
                }
                else {
                  if (indexTransform) {
                    value = otherVolume.getVoxelValueAtMM(x * xSize, y * ySize, z * zSize, true, true);
                  }
                  else {
                    value = otherVolume.getVoxelValueAtMM(x * xSize, y * ySize, z * zSize, false, true);
                  }
                }
                
                if (mask) {
                  if ((sagittalROIShapeData[currentROI][y + yDim * z] & 0x08) == 0x08 && (currentData & storedMask[currentROI]) == 0x00 && value >= min && value <= max) {
                    maskBuffer.put(offset, (byte)(currentData | storedMask[currentROI]));
                  }
                }
                else {
                  if ((sagittalROIShapeData[currentROI][y + yDim * z] & 0x08) == 0x08 && (currentData & storedMask[currentROI]) != 0x00 && value >= min && value <= max) {
                    maskBuffer.put(offset, (byte)(currentData & ~storedMask[currentROI]));
                  }
                }
              }
              else {
                if ((sagittalROIShapeData[currentROI][y + yDim * z] & 0x08) == 0x08) {
                  if (mask) maskBuffer.put(offset, (byte)(currentData | storedMask[currentROI]));
                  else maskBuffer.put(offset, (byte)(currentData & ~storedMask[currentROI]));
                }
              }
            }
          }
        }
      }
      
      editingDisabled = false;
      user.roiHasChanged(rois[currentROI], "edited");
      undoClipboard.finishPutting();
      
      // An edit that removed every voxel frees the ROI slot and drops it from the selection, as
      // selection may only contain used ROIs.
      if (isEmptyOf(currentROI)) {
        isDirty = true;
        usedROIs &= ~storedMask[currentROI];
        selectedROIs &= usedROIs;
      }
    }
    catch (KillException e) {
      System.err.println("Error accessing work files!");
      System.err.println("Exception: " + e.getMessage());
      if (Volume.PRINT_STACK_TRACES) e.printStackTrace(System.err);
      editingDisabled = false;
    }
    catch (Exception e) {
      System.err.println("Error accessing work files!");
      System.err.println("Exception: " + e.getMessage());
      if (Volume.PRINT_STACK_TRACES) e.printStackTrace(System.err);
      user.showErrorDialog("Problem accessing work files!", "Image Operation Failed");
      editingDisabled = false;
    }
  }
  
  public ROIShape[] getShape(int index, int axis, AffineTransform screenAT) {
    return getShape(index, axis, screenAT, -1);
  }
  
  /**
   * Rebuilds the outline data of one slice for every used ROI, or only for roiFilter when it is
   * not -1. Returns the shared shape array for that axis, or null if an exception occurs before it
   * is assigned.
   */
  public ROIShape[] getShape(int index, int axis, AffineTransform screenAT, int roiFilter) {
    ROIShape[] shape = null;

    try {
      int xC;
      int yC;
      
      if (axis == 0) {
        if (roiFilter != -1) axialROIShape[roiFilter].shapeWillChange();
        else {
          for (int a = 0; a < 8; a++) {
            axialROIShape[a].shapeWillChange();
          }
        }
        
        // Axial slice index selects a whole xDim*yDim plane of the mask.
        int c3 = index * xDim * yDim;
        
        for (int y = 0; y < yDim - 1; y++) {
          yC = xDim * y;
          xC = xDim * y;
          
          if (y == 0) {
            for (int x = 0; x < xDim; x++) {
              if (user.isClosing()) throw new KillException();
              
              int c1 = x + yC;
              int c2 = x + xC + c3;
              
              for (int a = 0; a < 8; a++) {
                if ((usedROIs & (1 << a)) != 0x00 && (roiFilter == -1 || a == roiFilter)) {
                  // Only bit 0x01 survives, so the 0x10 inside flag and the 0x40/0x80 edge bits
                  // from the previous trace are cleared before being rebuilt.
                  axialROIShapeData[a][c1] &= (byte)0x01;
                  
                  if ((maskBuffer.get(c2) & storedMask[a]) == storedMask[a]) {
                    axialROIShapeData[a][c1] |= (byte)0x10;
                  }
                }
              }
            }
          }
          
          // Rows are filled one ahead of tracing: the path code reads the 0x10 bit of the row
          // below, so row y+1 must be current before row y is traced.
          for (int x = 0; x < xDim; x++) {
            if (user.isClosing()) throw new KillException();
            
            int c1 = x + yC;
            int c2 = x + xC + c3;
            
            for (int a = 0; a < 8; a++) {
              if ((usedROIs & (1 << a)) != 0x00 && (roiFilter == -1 || a == roiFilter)) {
                // Row y+1 is reset and refilled at this x before row y is traced at the same x,
                // because tracing writes 0x40 into (x, y+1) and a later reset would wipe it.
                axialROIShapeData[a][c1 + xDim] &= (byte)0x01;
                
                if ((maskBuffer.get(c2 + xDim) & storedMask[a]) == storedMask[a]) {
                  axialROIShapeData[a][c1 + xDim] |= (byte)0x10;
                }
                
                if ((axialROIShapeData[a][c1] & 0x10) == 0x10) {
                  makeAxialPath(x, y, a);
                }
              }
            }
          }
        }
        
        shape = axialROIShape;
      }
      else if (axis == 1) {
        if (roiFilter != -1) coronalROIShape[roiFilter].shapeWillChange();
        else {
          for (int a = 0; a < 8; a++) {
            coronalROIShape[a].shapeWillChange();
          }
        }
        
        int zC;
        // A coronal slice is a fixed y, so its start is index*xDim and the next row in z lies
        // xDim*yDim further on in the mask.
        int c3 = index * xDim;
        
        for (int z = 0; z < zDim - 1; z++) {
          // Coronal shape data is indexed x + xDim*z.
          yC = xDim * z;
          zC = xDim * yDim * z;
          
          if (z == 0) {
            for (int x = 0; x < xDim; x++) {
              if (user.isClosing()) throw new KillException();
              
              int c1 = x + yC;
              int c2 = x + c3 + zC;
              
              for (int a = 0; a < 8; a++) {
                if ((usedROIs & (1 << a)) != 0x00 && (roiFilter == -1 || a == roiFilter)) {
                  coronalROIShapeData[a][c1] &= (byte)0x01;
                  
                  if ((maskBuffer.get(c2) & storedMask[a]) == storedMask[a]) {
                    coronalROIShapeData[a][c1] |= (byte)0x10;
                  }
                }
              }
            }
          }
          
          for (int x = 0; x < xDim; x++) {
            if (user.isClosing()) throw new KillException();
            
            int c1 = x + yC;
            int c2 = x + c3 + zC;
            
            for (int a = 0; a < 8; a++) {
              if ((usedROIs & (1 << a)) != 0x00 && (roiFilter == -1 || a == roiFilter)) {
                coronalROIShapeData[a][c1 + xDim] &= (byte)0x01;
                
                if ((maskBuffer.get(c2 + xDim * yDim) & storedMask[a]) == storedMask[a]) {
                  coronalROIShapeData[a][c1 + xDim] |= (byte)0x10;
                }
                
                if ((coronalROIShapeData[a][c1] & 0x10) == 0x10) {
                  makeCoronalPath(x, z, a);
                }
              }
            }
          }
        }
        
        shape = coronalROIShape;
      }
      else {
        if (roiFilter != -1) {
          sagittalROIShape[roiFilter].shapeWillChange();
        }
        else {
          for (int a = 0; a < 8; a++) {
            sagittalROIShape[a].shapeWillChange();
          }
        }
        
        int zC;
        // A sagittal slice is a fixed x; its 2D data is indexed y + yDim*z and rows step by xDim
        // in the mask.
        int c3 = index;
        
        for (int z = 0; z < zDim - 1; z++) {
          yC = yDim * z;
          zC = xDim * yDim * z;
          
          if (z == 0) {
            for (int y = 0; y< yDim; y++) {
              if (user.isClosing()) throw new KillException();
              
              int c1 = y + yC;
              int c2 = c3 + y * xDim + zC;
              
              for (int a = 0; a < 8; a++) {
                if ((usedROIs & (1 << a)) != 0x00 && (roiFilter == -1 || a == roiFilter)) {
                  sagittalROIShapeData[a][c1] &= (byte)0x01;
                  
                  if ((maskBuffer.get(c2) & storedMask[a]) == storedMask[a]) {
                    sagittalROIShapeData[a][c1] |= (byte)0x10;
                  }
                }
              }
            }
          }
          
          for (int y = 0; y < yDim; y++) {
            if (user.isClosing()) throw new KillException();
            
            int c1 = y + yC;
            int c2 = c3 + y * xDim + zC;
            
            for (int a = 0; a < 8; a++) {
              if ((usedROIs & (1 << a)) != 0x00 && (roiFilter == -1 || a == roiFilter)) {
                sagittalROIShapeData[a][c1 + yDim] &= (byte)0x01;
                
                if ((maskBuffer.get(c2 + xDim * yDim) & storedMask[a]) == storedMask[a]) {
                  sagittalROIShapeData[a][c1 + yDim] |= (byte)0x10;
                }
                
                if ((sagittalROIShapeData[a][c1] & 0x10) == 0x10) {
                  makeSagittalPath(y, z, a);
                }
              }
            }
          }
        }
        
        shape = sagittalROIShape;
      }
      
      // Only ROIs whose outlines were rebuilt here get the new screen transform.
      for (int a = 0; a < 8; a++) {
        if ((usedROIs & (1 << a)) != 0x00 && (roiFilter == -1 || a == roiFilter)) {
          shape[a].setScreenTransform(screenAT);
        }
      }
    }
    catch (KillException e) {
      System.err.println("ROIManager." + "getShape(): " + e.getMessage());
    }
    catch (Exception e) {
      System.err.println("ROIManager." + "getShape(): " + e.getMessage());
      e.printStackTrace();
    }
    
    return shape;
  }
  
  // Marks mask boundary edges: 0x80 on a voxel's left side, 0x40 on its top side.
  private void makeAxialPath(int x, int y, int a) {
    int c1 = x + xDim * y;
    int c2 = c1 - 1;
    int c3 = c1 + 1;
    int c4 = c1 - xDim;
    int c5 = c1 + xDim;
    
    if (x == 0) {
      axialROIShapeData[a][c1] |= (byte)0x80;
    }
    
    if (y == 0) {
      axialROIShapeData[a][c1] |= (byte)0x40;
    }
    
    if (x > 0) {
      if ((axialROIShapeData[a][c2] & 0x10) == 0x00) {
        axialROIShapeData[a][c1] |= (byte)0x80;
      }
    }
    
    // The right neighbour is outside the mask, so the shared edge is marked as that neighbour's
    // left edge.
    if ((x < xDim - 1)) {
      if ((axialROIShapeData[a][c3] & 0x10) == 0x00) {
        axialROIShapeData[a][c3] |= (byte)0x80;
      }
    }
    
    if (y > 0) {
      if ((axialROIShapeData[a][c4] & 0x10) == 0x00) {
        axialROIShapeData[a][c1] |= (byte)0x40;
      }
    }
    
    // The voxel below is outside the mask, so the shared edge is marked as that voxel's top edge;
    // bottom and right volume borders get no edge here.
    if ((y < yDim - 1)) {
      if ((axialROIShapeData[a][c5] & 0x10) == 0x00) {
        axialROIShapeData[a][c5] |= (byte)0x40;
      }
    }
  }
  
  /**
   * Same edge marking as the axial case, on coronal data indexed x + xDim*z.
   */
  private void makeCoronalPath(int x, int z, int a) {
    int c1 = x + xDim * z;
    int c2 = c1 - 1;
    int c3 = c1 + 1;
    int c4 = c1 - xDim;
    int c5 = c1 + xDim;
    
    if (x == 0) {
      coronalROIShapeData[a][c1] |= (byte)0x80;
    }
    
    if (z == 0) {
      coronalROIShapeData[a][c1] |= (byte)0x40;
    }
    
    if (x > 0) {
      if ((coronalROIShapeData[a][c2] & 0x10) == 0x00) {
        coronalROIShapeData[a][c1] |= (byte)0x80;
      }
    }
    
    if ((x < xDim - 1)) {
      if ((coronalROIShapeData[a][c3] & 0x10) == 0x00) {
        coronalROIShapeData[a][c3] |= (byte)0x80;
      }
    }
    
    if (z > 0) {
      if ((coronalROIShapeData[a][c4] & 0x10) == 0x00) {
        coronalROIShapeData[a][c1] |= (byte)0x40;
      }
    }
    
    if ((z < zDim - 1)) {
      if ((coronalROIShapeData[a][c5] & 0x10) == 0x00) {
        coronalROIShapeData[a][c5] |= (byte)0x40;
      }
    }
  }
  
  /**
   * Same edge marking as the axial case, on sagittal data indexed y + yDim*z.
   */
  private void makeSagittalPath(int y, int z, int a) {
    int c1 = y + yDim * z;
    int c2 = c1 - 1;
    int c3 = c1 + 1;
    int c4 = c1 - yDim;
    int c5 = c1 + yDim;
    
    if (y == 0) {
      sagittalROIShapeData[a][c1] |= (byte)0x80;
    }
    
    if (z == 0) {
      sagittalROIShapeData[a][c1] |= (byte)0x40;
    }
    
    if (y > 0) {
      if ((sagittalROIShapeData[a][c2] & 0x10) == 0x00) {
        sagittalROIShapeData[a][c1] |= (byte)0x80;
      }
    }
    
    if ((y < yDim - 1)) {
      if ((sagittalROIShapeData[a][c3] & 0x10) == 0x00) {
        sagittalROIShapeData[a][c3] |= (byte)0x80;
      }
    }
    
    if (z > 0) {
      if ((sagittalROIShapeData[a][c4] & 0x10) == 0x00) {
        sagittalROIShapeData[a][c1] |= (byte)0x40;
      }
    }
    
    if ((z < zDim - 1)) {
      if ((sagittalROIShapeData[a][c5] & 0x10) == 0x00) {
        sagittalROIShapeData[a][c5] |= (byte)0x40;
      }
    }
  }



  public void clearROI() {
    isDirty = true;
    hasUndo = true;
    hasRedo = false;
    
    // Bounds cover every selected ROI, and the undo region is set to them before anything is
    // cleared.
    ImageBounds bounds = getROIBounds(selectedROIs);
    
    int minZ = bounds.getMinZ();
    int maxZ = bounds.getMaxZ();
    int minY = bounds.getMinY();
    int maxY = bounds.getMaxY();
    int minX = bounds.getMinX();
    int maxX = bounds.getMaxX();
    
    setUndoDimensions(minX, maxX, minY, maxY, minZ, maxZ, 0);
    clearRegion(minX, maxX, minY, maxY, minZ, maxZ);
  }

  public void clearROI(int minX, int maxX, int minY, int maxY, int minZ, int maxZ) {
    isDirty = true;
    hasUndo = true;
    hasRedo = false;
    // The undo region must be set before clearRegion changes the mask.
    setUndoDimensions(minX, maxX, minY, maxY, minZ, maxZ, 0);
    clearRegion(minX, maxX, minY, maxY, minZ, maxZ);
  }
}
