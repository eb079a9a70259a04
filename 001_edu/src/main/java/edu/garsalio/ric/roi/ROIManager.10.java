package edu.garsalio.ric.roi;

import edu.garsalio.ric.utilities.ProgressBar;
import edu.garsalio.ric.utilities.ProgressBarListener;
import edu.garsalio.ric.volume.Coordinate;
import edu.garsalio.ric.volume.ImageBounds;
import edu.garsalio.ric.volume.Volume;
import edu.garsalio.ric.volume.VoxelDimensions;
import java.nio.ByteBuffer;

public class ROIManager implements ROIMaskManager {
	
	public boolean hasUndo, hasRedo, isDirty, editingDisabled;
	
	private byte usedROIs, selectedROIs, highlightedROIs;
	private int xDim, yDim, zDim, currentROI;
	private int undoXMin, undoXMax, undoYMin, undoYMax, undoZMin, undoZMax;
	
	private ByteBuffer maskBuffer;
	private ROIManagerROI[] rois;
	private ROIManagerUser user;
	private ProgressBarListener pbListener;
	private ROIClipboard undoClipboard;
	
	// bit of each ROI inside a mask byte
	public static final byte[] storedMask = {1, 2, 4, 8, 16, 32, 64, -128};
	
	class KillException extends Exception {
		
		private static final long serialVersionUID = 1L;

		public KillException() { 
			super(); 
		}
		
		public KillException(KillException killex) {
			super(killex);
		}
		
		public String getMessage() {
			return "Process killed! " + super.getMessage();
		}
	}
	
	// code 0 limits the range to slice z, 1 to slice y, 2 to slice x
	public void unionROI(final int sliceNum, final int code) {
		int tempMinX, tempMaxX, tempMinY, tempMaxY, tempMinZ, tempMaxZ;
		
		tempMinX = 0;
		tempMaxX = xDim-2;
		tempMinY = 0;
		tempMaxY = yDim-2;
		tempMinZ = 0;
		tempMaxZ = zDim-2;
		
		if (code == 0) {
			tempMinZ = sliceNum;
			tempMaxZ = sliceNum;
		} else if (code == 1) {
			tempMinY = sliceNum;
			tempMaxY = sliceNum;
		} else if (code == 2) {
			tempMinX = sliceNum;
			tempMaxX = sliceNum;
		}
		
		doUnionROI(tempMinX, tempMaxX, tempMinY, tempMaxY, tempMinZ, tempMaxZ);
	}
	
	public void unionROI() {
		int minX, maxX, minY, maxY, minZ, maxZ;
		ImageBounds bounds;
		
		bounds = getROIBounds(selectedROIs);
		
		minZ = bounds.getMinZ();
		maxZ = bounds.getMaxZ();
		minY = bounds.getMinY();
		maxY = bounds.getMaxY();
		
		doUnionROI(bounds.getMinX(), bounds.getMaxX(), minY, maxY, minZ, maxZ);
	}
	
	/**
	 * Runs on a new thread and returns at once. Each voxel in the range gets the current ROI bit
	 * if it holds any selected ROI bit, and all its other bits are kept. Afterwards the selection
	 * becomes the current ROI alone.
	 */
	public void doUnionROI(final int minX, final int maxX, final int minY, final int maxY, final int minZ, final int maxZ) {
		Runnable doIt = new Runnable() {
			public void run() {
				int newVal, mask, pos;
				ProgressBar pb = null;
				boolean haveProgressBar = false;
				
				if (maskBuffer == null) {
					user.makeROIFileBuffer();
					
					if (maskBuffer == null) return;
				}
				
				// The current ROI is marked used and initialised before its first bit is written.
				if ((usedROIs & storedMask[currentROI]) == 0x00) {
					usedROIs |= storedMask[currentROI];
					initCurrentROI();
				}
				
				if (undoXMin != undoXMax && undoYMin != undoYMax && undoZMin != undoZMax) {
					haveProgressBar = true;
					pb = new ProgressBar(pbListener, "Making ROI Union");
					pb.init(0, 0, zDim);
				}
				
				// Clipboards are reset before hasUndo is set, so only this operation can be
				// undone.
				user.resetAllClipboardsUndo();
				
				isDirty = true;
				hasUndo = true;
				hasRedo = false;
				
				// Undo dimensions are set before any voxel changes, and undoClipboard then
				// receives old bytes in z, y, x order over exactly this box.
				setUndoDimensions(minX, maxX, minY, maxY, minZ, maxZ, 0);
				editingDisabled = true;
				
				if (! user.isShowingROI()) user.setShowROIEdge(true);
				
				try {
					undoClipboard.initializePutting();
					
					for (int z=minZ; z<=maxZ; z++) {
						pos = z*xDim*yDim;
						if (haveProgressBar) pb.setValue(z);
						
						for (int y=minY; y<=maxY; y++) {
							mask = pos + y*xDim;
							
							for (int x=minX; x<=maxX; x++) {
								// Checked for every voxel. On KillException, voxels already
								// written keep their new values, finishPutting is never called and
								// roiHasChanged is not sent.
								if (user.isClosing()) throw new KillException();
								
								newVal = maskBuffer.get(mask+x);
								// Example: with selectedROIs 0b0101, a voxel of 0b0100 gains the
								// current bit. With selectedROIs 0, no voxel matches, so the
								// current ROI is cleared across the range.
								newVal = (((newVal & selectedROIs) != 0) ? storedMask[currentROI] : 0x00);
								
								// The old byte must be saved before the put below overwrites it.
								undoClipboard.put(maskBuffer.get(mask+x));
								// Only the current ROI's bit is cleared and then set again, so
								// other ROIs in the byte are untouched.
								maskBuffer.put(mask+x, (byte)((maskBuffer.get(mask+x) & (~storedMask[currentROI])) | newVal));
							}
						}
					}
					
					if (haveProgressBar) pb.setValue(pb.getMax());
					
					undoClipboard.finishPutting();
					selectedROIs = storedMask[currentROI];
					editingDisabled = false;
					user.roiHasChanged(rois[currentROI], "made union");
					
				} catch (KillException k) {
					System.err.println("Error accessing work files!");
					System.err.println("Exception: " + k.getMessage());
					if (Volume.PRINT_STACK_TRACES) k.printStackTrace(System.err);
					if (pb != null) pb.setValue(pb.getMax());
					editingDisabled = false;
					
				} catch (Exception ex) {
					System.err.println("Error accessing work files!");
					System.err.println("Exception: " + ex.getMessage());
					if (Volume.PRINT_STACK_TRACES) ex.printStackTrace(System.err);
					if (pb != null) pb.setValue(pb.getMax());
					user.showErrorDialog("Problem accessing work files!", "Image Operation Failed");
					editingDisabled = false;
					user.roiHasChanged(rois[currentROI], null);
				}	
			}
		};
		
		(new Thread(doIt)).start();
	}
	
	public void intersectionROI(final int sliceNum, final int code) {
		int tempMinX, tempMaxX, tempMinY, tempMaxY, tempMinZ, tempMaxZ;
		
		tempMinX = 0;
		tempMaxX = xDim-2;
		tempMinY = 0;
		tempMaxY = yDim-2;
		tempMinZ = 0;
		tempMaxZ = zDim-2;
		
		if (code == 0) {
			tempMinZ = sliceNum;
			tempMaxZ = sliceNum;
			
		} else if (code == 1) {
			tempMinY = sliceNum;
			tempMaxY = sliceNum;
			
		} else if (code == 2) {
			tempMinX = sliceNum;
			tempMaxX = sliceNum;
		}
		
		doIntersectionROI(tempMinX, tempMaxX, tempMinY, tempMaxY, tempMinZ, tempMaxZ);
	}
	
	public void intersectionROI() {
		int minX, maxX, minY, maxY, minZ, maxZ;
		ImageBounds bounds;
		
		bounds = getROIBounds(selectedROIs);
		
		minZ = bounds.getMinZ();
		maxZ = bounds.getMaxZ();
		minY = bounds.getMinY();
		maxY = bounds.getMaxY();
		
		doIntersectionROI(bounds.getMinX(), bounds.getMaxX(), minY, maxY, minZ, maxZ);
	}
	
	/**
	 * Same flow as doUnionROI, but a voxel needs every selected bit rather than any one of them.
	 */
	public void doIntersectionROI(final int minX, final int maxX, final int minY, final int maxY, final int minZ, final int maxZ) {
		Runnable doIt = new Runnable() {
			public void run() {
				int newVal, mask, pos;
				ProgressBar pb = null;
				boolean haveProgressBar = false;
				
				if (maskBuffer == null) {
					user.makeROIFileBuffer();
					
					if (maskBuffer == null) return;
				}
				
				if ((usedROIs & storedMask[currentROI]) == 0x00) {
					usedROIs |= storedMask[currentROI];
					initCurrentROI();
				}
				
				if (undoXMin != undoXMax && undoYMin != undoYMax && undoZMin != undoZMax) {
					haveProgressBar = true;
					pb = new ProgressBar(pbListener, "Making ROI Intersection");
					pb.init(0, 0, zDim);
				}
				
				user.resetAllClipboardsUndo();
				
				isDirty = true;
				hasUndo = true;
				hasRedo = false;
				
				setUndoDimensions(minX, maxX, minY, maxY, minZ, maxZ, 0);
				editingDisabled = true;
				
				if (! user.isShowingROI()) user.setShowROIEdge(true);
				
				try {
					undoClipboard.initializePutting();
					
					for (int z=minZ; z<=maxZ; z++) {
						pos = z*xDim*yDim;
						if (haveProgressBar) pb.setValue(z);
						
						for (int y=minY; y<=maxY; y++) {
							mask = pos + y*xDim;
							
							for (int x=minX; x<=maxX; x++) {
								if (user.isClosing()) throw new KillException();
								
								newVal = maskBuffer.get(mask+x);
								// Example: with selectedROIs 0b0101, 0b0100 fails and 0b0111
								// passes. With selectedROIs 0, every voxel passes and the current
								// ROI fills the whole range.
								newVal = (((newVal & selectedROIs) == selectedROIs) ? storedMask[currentROI] : 0x00);
								
								undoClipboard.put(maskBuffer.get(mask+x));
								maskBuffer.put(mask+x, (byte)((maskBuffer.get(mask+x) & (~storedMask[currentROI])) | newVal));
							}
						}
					}
					
					if (haveProgressBar) pb.setValue(pb.getMax());
					
					undoClipboard.finishPutting();
					selectedROIs = storedMask[currentROI];
					editingDisabled = false;
					user.roiHasChanged(rois[currentROI], "made intersection");
					
				} catch (KillException k) {
					System.err.println("Error accessing work files!");
					System.err.println("Exception: " + k.getMessage());
					if (Volume.PRINT_STACK_TRACES) k.printStackTrace(System.err);
					if (pb != null) pb.setValue(pb.getMax());
					editingDisabled = false;
					
				} catch (Exception ex) {
					System.err.println("Error accessing work files!");
					System.err.println("Exception: " + ex.getMessage());
					if (Volume.PRINT_STACK_TRACES) ex.printStackTrace(System.err);
					if (pb != null) pb.setValue(pb.getMax());
					user.showErrorDialog("Problem accessing work files!", "Image Operation Failed");
					editingDisabled = false;
					user.roiHasChanged(rois[currentROI], null);
				}
			}
		};
		
		(new Thread(doIt)).start();
	}
	
	public void operationROI(ROIOperationTreeNode node, final int sliceNum, final int code) {
		int tempMinX, tempMaxX, tempMinY, tempMaxY, tempMinZ, tempMaxZ;
		
		tempMinX = 0;
		tempMaxX = xDim-2;
		tempMinY = 0;
		tempMaxY = yDim-2;
		tempMinZ = 0;
		tempMaxZ = zDim-2;
		
		if (code == 0) {
			tempMinZ = sliceNum;
			tempMaxZ = sliceNum;
			
		} else if (code == 1) {
			tempMinY = sliceNum;
			tempMaxY = sliceNum;
			
		} else if (code == 2) {
			tempMinX = sliceNum;
			tempMaxX = sliceNum;
		}
		
		doOperationROI(node, tempMinX, tempMaxX, tempMinY, tempMaxY, tempMinZ, tempMaxZ);
	}
	
	public void operationROI(ROIOperationTreeNode node) {
		doOperationROI(node, 0, xDim-2, 0, yDim-2, 0, zDim-2);
	}
	
	/**
	 * Same flow as doUnionROI. The tree node decides each voxel from its whole mask byte.
	 */
	public void doOperationROI(final ROIOperationTreeNode op, 
								final int minX, final int maxX, final int minY, final int maxY, final int minZ, final int maxZ) {
		Runnable doIt = new Runnable() {
			public void run() {
				byte bitVal;
				int mask, pos;
				ProgressBar pb = null;
				boolean haveProgressBar = false;
				
				if (maskBuffer == null) {
					user.makeROIFileBuffer();
					
					if (maskBuffer == null) return;
				}
				
				if ((usedROIs & storedMask[currentROI]) == 0x00) {
					usedROIs |= storedMask[currentROI];
					initCurrentROI();
				}
				
				if (undoXMin != undoXMax && undoYMin != undoYMax && undoZMin != undoZMax) {
					haveProgressBar = true;
					pb = new ProgressBar(pbListener, "Calculating Expression");
					pb.init(0, 0, zDim);
				}
				
				user.resetAllClipboardsUndo();
				
				isDirty = true;
				hasUndo = true;
				hasRedo = false;
				
				setUndoDimensions(minX, maxX, minY, maxY, minZ, maxZ, 0);
				editingDisabled = true;
				
				if (! user.isShowingROI()) user.setShowROIEdge(true);
				
				try {
					undoClipboard.initializePutting();
					
					for (int z=minZ; z<=maxZ; z++) {
						pos = z*xDim*yDim;
						if (haveProgressBar) pb.setValue(z);
						
						for (int y=minY; y<=maxY; y++) {
							mask = pos + y*xDim;
							
							for (int x=minX; x<=maxX; x++) {
								if (user.isClosing()) throw new KillException();
								
								bitVal = (op.getResult(maskBuffer.get(mask+x))) ? storedMask[currentROI] : 0x00;
								
								undoClipboard.put(maskBuffer.get(mask+x));
								maskBuffer.put(mask+x, (byte)((maskBuffer.get(mask+x) & (~storedMask[currentROI])) | bitVal));
							}
						}
					}
					
					if (haveProgressBar) pb.setValue(pb.getMax());
					
					undoClipboard.finishPutting();
					selectedROIs = storedMask[currentROI];
					editingDisabled = false;
					user.roiHasChanged(rois[currentROI], "operation: " + op.getOriginalOperation());
					
				} catch (KillException k) {
					System.err.println("Error accessing work files!");
					System.err.println("Exception: " + k.getMessage());
					if (Volume.PRINT_STACK_TRACES) k.printStackTrace(System.err);
					if (pb != null) pb.setValue(pb.getMax());
					editingDisabled = false;
					
				} catch (Exception ex) {
					System.err.println("Error accessing work files!");
					System.err.println("Exception: " + ex.getMessage());
					if (Volume.PRINT_STACK_TRACES) ex.printStackTrace(System.err);
					if (pb != null) pb.setValue(pb.getMax());
					user.showErrorDialog("Problem accessing work files!", "Image Operation Failed");
					editingDisabled = false;
					user.roiHasChanged(rois[currentROI], null);
				}	
			}
		};
		
		(new Thread(doIt)).start();
	}
	
	/**
	 * Overwrites all eight ROI bits of the voxel. If newValue holds any unused bit, every ROI bit
	 * in newValue is initialised, including ones already in use.
	 */
	public void replaceROIMaskValue(int x, int y, int z, byte newValue) {
		int pos, mask;
		
		if (maskBuffer == null && user != null) user.makeROIFileBuffer();
		
		if ((usedROIs & newValue) != newValue) {
			usedROIs |= newValue;
			
			for (int i=0; i<8; i++) {
				// The byte is sign-extended, but only i below 8 is tested, so -128 still yields
				// bit 7: 0xFFFFFF80 >>> 7 ends in 1.
				if (((newValue >>> i) & 1) == 1) initROI(i);
			}
		}
		
		// usedROIs is updated even when no buffer could be made. Only the write is skipped.
		if (maskBuffer != null) {
			pos = z * (xDim * yDim);
			mask = pos + y*xDim + x;
			maskBuffer.put(mask, newValue);
		}
	}
	
	/**
	 * Like replaceROIMaskValue, but ORs the bits in, so existing ROIs at the voxel are kept.
	 */
	public void addROIMaskValue(int x, int y, int z, byte newValue) {
		int pos, mask;
		
		if (maskBuffer == null && user != null) user.makeROIFileBuffer();
		
		if ((usedROIs & newValue) != newValue) {
			usedROIs |= newValue;
			
			for (int i=0; i<8; i++) {
				if (((newValue >>> i) & 1) == 1) initROI(i);
			}
		}
		
		pos = z * (xDim * yDim);
		mask = pos + y*xDim + x;
		if (maskBuffer != null) maskBuffer.put(mask, (byte) (maskBuffer.get(mask) | newValue));
	}
	
	public byte getROIMaskValue(int x, int y, int z) {
		// With no buffer, every voxel reads as outside all ROIs.
		if (maskBuffer == null) return 0x00;
		
		return maskBuffer.get(z*(xDim * yDim) + y*xDim + x);
	}
	
	public boolean isInside(int x, int y, int z, int index) {
		if (maskBuffer == null) return false;
		
		// For index 7, the stored byte -128 widens to 0xFFFFFF80, which still shares bit 0x80 with
		// 1 << 7.
		return ((maskBuffer.get(z*(xDim * yDim) + y*xDim + x) & (1 << index)) != 0);
	}
	
	public void roiMaskOperationCompleted() {
		roiMaskOperationCompleted(null);
	}
	
	/**
	 * Ends an outside mask edit. Undo and redo are dropped, and isDirty stays true only while some
	 * ROI remains in use.
	 */
	public void roiMaskOperationCompleted(String origOperation) {
		if (user != null) {
			user.resetAllClipboardsUndo();
			hasUndo = false;
			hasRedo = false;
			usedROIs = isEmptyOf(usedROIs);
			isDirty = (usedROIs != 0x00);
			user.roiHasChanged(rois[currentROI], origOperation);
		}
	}
	
	/**
	 * An unset bounds object is filled in place with the ROI's own bounding box, and this happens
	 * even when the time point is out of range.
	 */
	public StatsHolder getStats(int index, ImageBounds bounds, int timePt) {
		double mean, minVal, maxVal, sum, sd;
		double x2Sum, voxelVal;
		int voxelCount, numTimepoints, minX, maxX, minY, maxY, minZ, maxZ, zOffset, yOffset;
		boolean showFirst, indexTrans, worldTrans, worldMode;
		byte bitVal;
		Coordinate setCoord;
		Volume vol;
		VoxelDimensions voxDim;
		
		mean = 0.0;
		sum = 0.0;
		maxVal = 0.0;
		minVal = 0.0;
		x2Sum = 0.0;
		showFirst = false;
		voxelCount = 0;
		indexTrans = user.isCurrentIndexTransformMode();
		worldTrans = user.isCurrentWorldTransformMode();
		worldMode = user.isWorldMode();
		setCoord = new Coordinate();
		vol = user.getCurrentVolume();
		numTimepoints = vol.getNumTimepoints();
		
		bitVal = (byte) (1 << index);
		
		if (! bounds.valuesHaveBeenSet()) {
			ImageBounds roiBounds = getROIBounds(bitVal);
			bounds.setValues(roiBounds.getMinX(), roiBounds.getMaxX(), roiBounds.getMinY(), roiBounds.getMaxY(), roiBounds.getMinZ(), roiBounds.getMaxZ());
		}
		
		minX = bounds.getMinX();
		maxX = bounds.getMaxX();
		minY = bounds.getMinY();
		maxY = bounds.getMaxY();
		minZ = bounds.getMinZ();
		maxZ = bounds.getMaxZ();
		
		voxDim = user.getBaseVolume().getVoxelDimensions();
		double xSize, ySize, zSize;
		xSize = voxDim.getXSize();
		ySize = voxDim.getYSize();
		zSize = voxDim.getZSize();
		
		// A time point past the last one yields all-zero stats.
		if (timePt > numTimepoints-1) {
			return new StatsHolder(0, 0, 0, 0, 0, 0);	
		}
		
		for (int z=minZ; z<=maxZ; z++) {
			zOffset = z * yDim * xDim;
			
			for (int y=minY; y<=maxY; y++) {
				yOffset = y * xDim;
				
				for (int x=minX; x<=maxX; x++) {
					if ((maskBuffer.get(zOffset + yOffset + x) & bitVal) != 0x00) {
						voxelCount++;
						
						// In world mode the voxel index is converted to a world coordinate.
						// Otherwise the index is scaled by the base volume's voxel size to
						// millimetres.
						if (worldMode) {
							setCoord.setValues(x, y, z);
							user.convertIndexToWorldCoordinate(setCoord);
							
							if (worldTrans) {
								voxelVal = vol.getVoxelValueAtCoordinate(setCoord.xDbl, setCoord.yDbl, setCoord.zDbl, timePt, true);
								
							} else {
								voxelVal = vol.getVoxelValueAtCoordinate(setCoord.xDbl, setCoord.yDbl, setCoord.zDbl, timePt, false);
							}
							
						} else {
							if (indexTrans) {
								voxelVal = vol.getVoxelValueAtMM(x*xSize, y*ySize, z*zSize, timePt, true, true);
								
							} else {
								voxelVal = vol.getVoxelValueAtMM(x*xSize, y*ySize, z*zSize, timePt, false, true);
							}
						}
						
						// The first voxel inside the ROI seeds both min and max.
						if (! showFirst) {
							showFirst = true;
							maxVal = voxelVal;
							minVal = voxelVal;
							
						} else if (voxelVal < minVal) {
							minVal = voxelVal;
							
						} else if (voxelVal > maxVal) {
							maxVal = voxelVal;
						}
						
						sum += voxelVal;
						x2Sum += (voxelVal*voxelVal);
					}
				}
			}
		}
		
		// Sample standard deviation: sqrt((n*sumSq - sum^2) / (n*(n-1))). Example: values 2 and 4
		// give (2*20 - 36) / 2 = 2, so sd is about 1.414. With zero or one voxel this is 0/0,
		// which is NaN.
		sd = Math.sqrt((voxelCount * x2Sum - Math.pow(sum, 2.0)) / (voxelCount * (voxelCount-1.0)));
		
		// Mean stays 0 when the ROI has no voxel in range.
		if (voxelCount != 0) mean = sum / voxelCount; 
		
		return new StatsHolder(mean, minVal, maxVal, sum, sd, voxelCount);
	}
	
	public void setHighlighted(boolean highlighted, int index) {		
		// For index 7 the cast gives -128, and ~bitVal still clears only that bit.
		byte bitVal = (byte) (1 << index);
		
		if (highlighted) {
			highlightedROIs |= bitVal;
			
		} else {
			highlightedROIs &= ~bitVal;
		}
	}
	
	public boolean isHighlighted(int index) {
		return ((highlightedROIs & ((byte) (1 << index))) != 0x00);
	}
	
	public void doSelectedComponentValues3D(Coordinate start, boolean useComparator, double min, double max) {
		doSelectedComponentAction3D(start, true, false, false, false, false, useComparator, min, max);
	}
	
	public void doSelectedComponentRemove3D(Coordinate start, boolean all) {
		doSelectedComponentAction3D(start, false, all, false, false, false, false, -1, -1);
	}
}
