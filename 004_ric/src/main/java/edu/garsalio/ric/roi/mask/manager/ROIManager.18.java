package edu.garsalio.ric.roi.mask.manager;
import edu.garsalio.ric.roi.ColorManager;
import edu.garsalio.ric.roi.EquivalentSetManager;
import edu.garsalio.ric.roi.ROIMaskManager;
import edu.garsalio.ric.roi.mask.buffers.AbstractROIBuffer;
import edu.garsalio.ric.roi.mask.clipboard.ROIClipboard;
import edu.garsalio.ric.roi.mask.clipboard.ROIClipboardUser;
import edu.garsalio.ric.volume.ImageBounds;
import edu.garsalio.ric.volume.LabelManager;
import edu.garsalio.ric.volume.VolumeData;
import java.awt.Point;

public class ROIManager implements ROIMaskManager,ColorManager,LabelManager {
	
	/**
	 * Instance of {@link AbstractROIBuffer} used to manage ROI data
	 */
	private AbstractROIBuffer roiBuffer;
	
	/**
	 * Instance of {@link ROIUser} whose values the ROI corresponds to
	 */
	private final ROIUser user;
	

	
	/**
	 * Current user-selected ROI
	 */
	private int currentROI;

			
	/**
	 * Buffer used for flood fill
	 */
	private int[] xyBuffer;

	
	/**
	 * Buffer used for flood fill
	 */
	private int[] xzBuffer;
	
	
	/**
	 * Buffer used for flood fill
	 */
	private int[] yzBuffer;
	
	
	/**
	 * {@link ROIClipboard} used to hold copied ROI data
	 */
	private final ROIClipboard editClipboard;
	
	/**
	 * {@link ROIClipboard} used to place original ROI data
	 */
	private final ROIClipboard undoClipboard;
	
	
	/**
	 * X resolution of underlying volume
	 */
	private final int xDim;
	
	
	/**
	 * Y resolution of underlying volume
	 */
	private final int yDim;
	
	
	/**
	 * Z resolution of underlying volume
	 */
	private final int zDim;
	
	/**
	 * Array containing all possible masks
	 */
	private static final long MASKS[] = AbstractROIBuffer.getMasks();
	
	/**
	 * Method that implements the common part of two dimensional smart components routine for sagittal slices
	 * @param startPoint Start point of a smart component operation
	 * @param sliceNum Slice in the opposite dimension of current slice
	 * @param removeThis ROI of the current component should be removed
	 * @param dilate Method should dilate current ROI
	 * @param erode Method should erode current ROI
	 * @param copy Method should copy current ROI
	 * @param isRange Method should only return the range of modified points
	 * @param isSmart If method should expand/erode based on values 
	 * @param min Minimum raw value allowed in an expansion
	 * @param max Maximum raw value allowed in an expansion
	 * @return bounds of the component when isRange is set, otherwise null
	 */
	private ImageBounds 
		selectedComponentAction2DSagittal(Point startPoint, int sliceDirection, int sliceNum, boolean removeThis, 
				boolean dilate, boolean erode, boolean copy, boolean isRange, boolean isSmart, double min, double max) {
		ImageBounds ib = null;
		// Voxel index is x + xDim*y + xDim*yDim*z, with sliceNum as x. For example, xDim=4,
		// yDim=3, sliceNum=1, y=2, z=1 gives 1 + 8 + 12 = 21. If the start voxel is not in the
		// current ROI, nothing changes and null is returned.
		if ((roiBuffer.getCurrent(sliceNum + xDim * startPoint.x + xDim * yDim * startPoint.y) & MASKS[currentROI]) == 0)
			return ib;
		// Copy and range queries leave the buffer untouched, so no undo state is opened for them.
		if (!copy && !isRange)
			willChangeROI(new ImageBounds(sliceNum, sliceNum, 0, yDim - 2, 0, zDim - 2), false, sliceDirection);
		EquivalentSetManager equivSetManager = new EquivalentSetManager(false);
		equivSetManager.addStartVal(0);
		int componentCtr = 0;
		int[] slice = yzBuffer;
		// The last row and column are never labelled by the loop below, so they must be zeroed
		// here. Later neighbour reads at offsetROI + 1 and offsetROI + yDim land on them.
		for (int ctr=0;ctr<yzBuffer.length;ctr++)
			slice[ctr] = 0;
		for (int ctrZ=0;ctrZ<zDim-1;ctrZ++) {
			int offsetROIZ = yDim * ctrZ;
			int offsetROIZMinusZ = yDim * (ctrZ - 1);
			for (int ctrY=0;ctrY<yDim-1;ctrY++) {
				int offsetROI = ctrY + offsetROIZ;
				int offsetROIMinusY = ctrY - 1 + offsetROIZ;
				int offsetROIMinusZ = ctrY + offsetROIZMinusZ;
				slice[offsetROI] = 0;
				// Only voxels in the current ROI are labelled, so components follow the mask, not
				// image values.
				if ((roiBuffer.getCurrent(sliceNum + xDim * ctrY + xDim * yDim * ctrZ) & MASKS[currentROI]) == 0) continue;
				// Two-pass 4-connected labelling. The ctrY/ctrZ != 0 tests must come before the
				// array reads, because at ctrY == 0 or ctrZ == 0 the minus offsets are negative.
				if ((ctrY != 0) && (slice[offsetROIMinusY] != 0) && (ctrZ != 0) && (slice[offsetROIMinusZ] != 0)) {
					slice[offsetROI] = slice[offsetROIMinusY];
					// When the left and lower neighbours carry different labels, the pair is
					// recorded so both labels end up in one component.
					if (slice[offsetROIMinusY] != slice[offsetROIMinusZ])
						equivSetManager.addPair(slice[offsetROIMinusY], slice[offsetROIMinusZ]);
				} else if ((ctrY != 0) && (slice[offsetROIMinusY] != 0)) {
					slice[offsetROI] = slice[offsetROIMinusY];
					if (ctrZ != 0 && (slice[offsetROIMinusZ] != 0) && (slice[offsetROIMinusY] != slice[offsetROIMinusZ]))
						equivSetManager.addPair(slice[offsetROIMinusY], slice[offsetROIMinusZ]);
				} else if ((ctrZ != 0) && (slice[offsetROIMinusZ] != 0)) {
					slice[offsetROI] = slice[offsetROIMinusZ];
					if ((ctrY != 0) && (slice[offsetROIMinusY] != 0) && (slice[offsetROIMinusY] != slice[offsetROIMinusZ]))
						equivSetManager.addPair(slice[offsetROIMinusY], slice[offsetROIMinusZ]);
				} else {
					equivSetManager.incrementSetMap();
					componentCtr++;
					slice[offsetROI] = componentCtr;
					equivSetManager.addPair(slice[offsetROI], slice[offsetROI]);
				}
			}
		}
		// startPoint.x is the Y index and startPoint.y is the Z index within the sagittal slice.
		int seed = slice[startPoint.x + yDim * startPoint.y];
		// Labels run from 1 to componentCtr, with 0 as background, so the array needs componentCtr
		// + 1 entries.
		boolean[] contains = new boolean[componentCtr + 1];
		findConnectedLabels(contains, equivSetManager,seed);
		int rangeYmin;
		int rangeYmax;
		int rangeZmin;
		int rangeZmax;
		if (copy) {
			editClipboard.setCurrentUser((ROIClipboardUser) user);
			editClipboard.setCopyMask(MASKS[currentROI], roiBuffer.getMaximumColors());
			editClipboard.setDimensions(yDim, zDim, user.getBaseVolume().getYSize(), user.getBaseVolume().getZSize());
			editClipboard.initializePutting();
			roiBuffer.rewind();
			editClipboard.setCopyType(0);
		}
		
		// A copy covers the full yDim by zDim plane so the clipboard count matches setDimensions.
		// The extra row and column carry label 0.
		int yLimit = copy?yDim:yDim-1;
		int zLimit = copy?zDim:zDim-1;
		rangeYmin = yDim; rangeYmax = 0;
		rangeZmin = zDim; rangeZmax = 0;
		VolumeData volData = new VolumeData(user);
		// One pass reads only the labels from the first scan, never the mask it is writing, so a
		// dilate or erode moves the edge by one voxel per call.
		for (int ctrZ=0; ctrZ<zLimit; ctrZ++) {
			int offsetROIZ = yDim * ctrZ;
			int offsetROIByteArrayZ = xDim * yDim * ctrZ;
			for (int ctrY=0; ctrY<yLimit; ctrY++) {
				int offsetROI = ctrY + offsetROIZ;
				int offsetROIByteArray = sliceNum + xDim * ctrY + offsetROIByteArrayZ;
				long oldMaskData = roiBuffer.getCurrent(offsetROIByteArray);
				// Saves every voxel in z-outer, y-inner order. That gives (yDim-1)*(zDim-1)
				// values, which matches the bounds passed to willChangeROI.
				if (!copy && !isRange)
					undoClipboard.put(oldMaskData);
				if (dilate) {
					if (isSmart) {
						double current = volData.getValue(sliceNum, ctrY, ctrZ);
						// A voxel outside the component is added when a 4-neighbour is in the
						// component and its value lies within [min, max] inclusive.
						if (!contains[slice[offsetROI]]) {
							if (ctrY > 0 && contains[slice[offsetROI - 1]] && current >= min && current <= max) {
					    	  	roiBuffer.putCurrent(offsetROIByteArray, oldMaskData | MASKS[currentROI]);
							} else if (ctrY < yDim - 1 && contains[slice[offsetROI + 1]] && current >= min && current <= max) {
					    	  	roiBuffer.putCurrent(offsetROIByteArray,oldMaskData | MASKS[currentROI]);
							} else if (ctrZ > 0 && contains[slice[offsetROI - yDim]] && current >= min && current <= max) {	
					    	  	roiBuffer.putCurrent(offsetROIByteArray, oldMaskData | MASKS[currentROI]);
							} else if (ctrZ < zDim - 1 && contains[slice[offsetROI + yDim]] && current >= min && current <= max) {	 
								roiBuffer.putCurrent(offsetROIByteArray, oldMaskData | MASKS[currentROI]);
						    }
						}					
					}else{
						// Grows by exactly one 4-connected layer around the component.
						if (!contains[slice[offsetROI]]) {
							if (ctrY > 0 && contains[slice[offsetROI - 1]])
					    	  	roiBuffer.putCurrent(offsetROIByteArray, oldMaskData | MASKS[currentROI]);
							else if (ctrY < yDim - 1 && contains[slice[offsetROI + 1]])
					    	  	roiBuffer.putCurrent(offsetROIByteArray,oldMaskData | MASKS[currentROI]);
							else if (ctrZ > 0 && contains[slice[offsetROI - yDim]])
					    	  	roiBuffer.putCurrent(offsetROIByteArray, oldMaskData | MASKS[currentROI]);
							else if (ctrZ < zDim - 1 && contains[slice[offsetROI + yDim]])
								roiBuffer.putCurrent(offsetROIByteArray, oldMaskData | MASKS[currentROI]);
						}
					}
				} else if (erode) {
					if (isSmart) {
						double current = volData.getValue(sliceNum, ctrY, ctrZ);
						if (contains[slice[offsetROI]]) {
							// A component voxel is cleared when it sits on the first row or
							// column, or touches a non-component neighbour, and its value is <=
							// min or >= max. Values equal to min or max count as outside here.
							if ((ctrY == 0 || ctrZ == 0) && ((current <= min) || (current >= max))) {
							   //must be interior to remain
							  roiBuffer.putCurrent(offsetROIByteArray, oldMaskData & ~MASKS[currentROI]);
							} else if (ctrY > 0 && !contains[slice[offsetROI - 1]] && ((current <= min) || (current >= max))) {
								roiBuffer.putCurrent(offsetROIByteArray, oldMaskData & ~MASKS[currentROI]);
							} else if (ctrY < yDim - 1 && !contains[slice[offsetROI + 1]] && ((current <= min) || (current >= max))) {
						       roiBuffer.putCurrent(offsetROIByteArray, oldMaskData & ~MASKS[currentROI]);
							} else if (ctrZ > 0 && !contains[slice[offsetROI - yDim]] && ((current <= min) || (current >= max))) {
								roiBuffer.putCurrent(offsetROIByteArray, oldMaskData & ~MASKS[currentROI]);
							} else if (ctrZ < zDim - 1 && !contains[slice[offsetROI + yDim]] && ((current <= min) || (current >= max))) {
						       roiBuffer.putCurrent(offsetROIByteArray, oldMaskData & ~MASKS[currentROI]);
							}					
						}
					}else if (contains[slice[offsetROI]]) {
						// Without value limits, every component voxel on the first row or column,
						// or next to a non-component voxel, is cleared.
						if ((ctrY == 0 || ctrZ == 0)) { 
							//must be interior to remain
							roiBuffer.putCurrent(offsetROIByteArray, oldMaskData & ~MASKS[currentROI]);
						} else if (ctrY > 0 && !contains[slice[offsetROI - 1]]) {
							roiBuffer.putCurrent(offsetROIByteArray, oldMaskData & ~MASKS[currentROI]);
						} else if (ctrY < yDim - 1 && !contains[slice[offsetROI + 1]]) {
						       roiBuffer.putCurrent(offsetROIByteArray, oldMaskData & ~MASKS[currentROI]);
						} else if (ctrZ > 0 && !contains[slice[offsetROI - yDim]]) {
							roiBuffer.putCurrent(offsetROIByteArray, oldMaskData & ~MASKS[currentROI]);
						} else if (ctrZ < zDim - 1 && !contains[slice[offsetROI + yDim]]) {
						       roiBuffer.putCurrent(offsetROIByteArray, oldMaskData & ~MASKS[currentROI]);
						}					
					}
					
				  } else if (copy) {
					// Voxels outside the component are copied as 0, so the clipboard holds only
					// the selected component.
					if (contains[slice[offsetROI]]) {
						editClipboard.put(oldMaskData);
					} else {
						editClipboard.put((long) 0);
					}
				  } else if (isRange) {
					 if (contains[slice[offsetROI]]) {
						 if (ctrY < rangeYmin) rangeYmin = ctrY;
						 if (ctrY > rangeYmax) rangeYmax = ctrY;
						 if (ctrZ < rangeZmin) rangeZmin = ctrZ;
						 if (ctrZ > rangeZmax) rangeZmax = ctrZ;
					 }
				   } else if ((removeThis == false) && (!contains[slice[offsetROI]])) {
					   // Keeps only the selected component by clearing the current ROI bit
					   // everywhere else. Other ROI bits in the voxel are kept.
					   roiBuffer.putCurrent(offsetROIByteArray, oldMaskData & ~MASKS[currentROI]);
				   } else if (removeThis && contains[slice[offsetROI]]) {
					 roiBuffer.putCurrent(offsetROIByteArray, oldMaskData & ~MASKS[currentROI]);
				   } 
			}
		}
		if (copy) {
		   editClipboard.finishPutting();
		} else {
		   if (dilate) {
			   finishedChangingROI("dilated", MASKS[currentROI], -1);
		   } else if (erode) {
			   finishedChangingROI("eroded", MASKS[currentROI], -1);
		   } else if (removeThis) {
			   finishedChangingROI("removed", MASKS[currentROI], -1);
		   } else {
			   finishedChangingROI("preserved", MASKS[currentROI], -1);
		   }
		   // Refreshes which ROIs are in use after the buffer has changed.
		   updateUsedROIs(roiBuffer.getSelected());
		}
		// Range bounds start inverted at (dim, 0) and shrink to the component's extent in slice
		// coordinates.
		if (isRange)
			ib = new ImageBounds(sliceNum, sliceNum, rangeYmin, rangeYmax, rangeZmin, rangeZmax);
		return ib;
	}
	


	/**
	 * Method that implements the common part of two dimensional smart components routine for axial slices with value constraints
	 * @param startPoint Start point of a smart component operation
	 * @param sliceNum Slice in the opposite dimension of current slice
	 * @param min Minimum value allowed in selection
	 * @param max Maximum value allowed in selection
	 * 
	 */
	private void selectedComponentAction2DValueAxial(Point startPoint, int sliceDirection, int sliceNum, double min, double max) {
		VolumeData volData = new VolumeData(user);
		double current = volData.getValue(startPoint.x, startPoint.y,sliceNum);
		// In the value variants, components follow image values in [min, max], not the existing
		// mask. A start voxel outside the range does nothing.
		if (current < min || current > max) {
			return;
		}		
		willUseROI(currentROI);
		// Bounds cover indices 0 to xDim-2 and 0 to yDim-2, the region the labelling scans.
		willChangeROI(new ImageBounds(0, xDim - 2, 0, yDim - 2, sliceNum, sliceNum), false, sliceDirection);
		EquivalentSetManager equivSetManager = new EquivalentSetManager(false);
		equivSetManager.addStartVal(0);
		int componentCtr = 0;
		int[] slice = xyBuffer;
		for (int ctr=0;ctr<xyBuffer.length;ctr++)
			slice[ctr] = 0;
		int offsetROIZ = xDim * yDim * sliceNum;
		for (int ctrY=0;ctrY<yDim-1;ctrY++) {
			int offsetROIY = xDim * ctrY;
			int offsetROIYMinusY = xDim * (ctrY - 1);
			for (int ctrX=0;ctrX<xDim-1;ctrX++) {
				int offsetROI = ctrX + offsetROIY;
				int offsetROIMinusX = ctrX - 1 + offsetROIY;
				int offsetROIMinusY = ctrX + offsetROIYMinusY;
				slice[offsetROI] = 0;
				current = volData.getValue(ctrX, ctrY, sliceNum);
				// Out-of-range voxels keep label 0 and split components.
				if (!(current >= min && current <= max))
					continue;
				if ((ctrX != 0) && (slice[offsetROIMinusX] != 0) && (ctrY != 0) && (slice[offsetROIMinusY] != 0)) {
					slice[offsetROI] = slice[offsetROIMinusX];
					if (slice[offsetROIMinusX] != slice[offsetROIMinusY])
						equivSetManager.addPair(slice[offsetROIMinusX], slice[offsetROIMinusY]);
				} else if ((ctrX != 0) && (slice[offsetROIMinusX] != 0)) {
					slice[offsetROI] = slice[offsetROIMinusX];
					if (ctrY != 0 && (slice[offsetROIMinusY] != 0) && (slice[offsetROIMinusX] != slice[offsetROIMinusY]))
						equivSetManager.addPair(slice[offsetROIMinusX], slice[offsetROIMinusY]);
				} else if ((ctrY != 0) && (slice[offsetROIMinusY] != 0)) {
					slice[offsetROI] = slice[offsetROIMinusY];
					if ((ctrX != 0) && (slice[offsetROIMinusX] != 0) && (slice[offsetROIMinusX] != slice[offsetROIMinusY]))
						equivSetManager.addPair(slice[offsetROIMinusX], slice[offsetROIMinusY]);
				} else {
					equivSetManager.incrementSetMap();
					componentCtr++;
					slice[offsetROI] = componentCtr;
				}
			}
		}
		// startPoint maps to (x, y) in the axial slice. The slice layout is x + xDim*y.
		int seed = slice[startPoint.x + xDim * startPoint.y];
		boolean[] contains = new boolean[componentCtr + 1];
		findConnectedLabels(contains,equivSetManager,seed);
		int xLimit = xDim-1;
		int yLimit = yDim-1;
		/* Rescanning to set ROI data */
		for (int ctrY=0; ctrY<yLimit; ctrY++) {
			int offsetROIY = xDim * ctrY;
			for (int ctrX=0;ctrX<xLimit;ctrX++) {
				int offsetROI = ctrX + offsetROIY;
				int offsetROIByteArray = offsetROI + offsetROIZ;
				long oldMaskData = roiBuffer.getCurrent(offsetROIByteArray);
				// Grow only sets the current ROI bit. Voxels outside the component are written
				// back with their old value, so no existing ROI data is cleared.
				if (contains[slice[offsetROI]]) 
					roiBuffer.putCurrent(offsetROIByteArray, oldMaskData | MASKS[currentROI]);
				else{	      	  
					roiBuffer.putCurrent(offsetROIByteArray,oldMaskData);
				}
			}
		}
		finishedChangingROI("grew", MASKS[currentROI], -1);
		updateUsedROIs(roiBuffer.getSelected());
	}


	/**
	 * Method that implements the common part of two dimensional smart components routine for coronal slices with value constraints
	 * @param startPoint Start point of a smart component operation
	 * @param sliceNum Slice in the opposite dimension of current slice
	 * @param min Minimum value allowed in selection
	 * @param max Maximum value allowed in selection
	 */
	private void selectedComponentAction2DValueCoronal(Point startPoint, int sliceDirection, int sliceNum, double min, double max) {
		VolumeData volData = new VolumeData(user);
		// For coronal slices, startPoint.y is the Z index and sliceNum is the Y index.
		double  current = volData.getValue(startPoint.x, sliceNum, startPoint.y);
		if (current < min || current > max) {
			return;
		}		
		willUseROI(currentROI);
		willChangeROI(new ImageBounds(0, xDim - 2, sliceNum, sliceNum, 0, zDim - 2), false, sliceDirection);
		EquivalentSetManager equivSetManager = new EquivalentSetManager(false);
		equivSetManager.addStartVal(0);
		int componentCtr = 0;
		int[] slice = xzBuffer;
		for (int ctr=0;ctr<xzBuffer.length;ctr++)
			slice[ctr] = 0;
		int offsetROIY = sliceNum*xDim;
		for (int ctrZ=0;ctrZ<zDim-1;ctrZ++) {
			int offsetROIZ = ctrZ*xDim;
			int offsetROIZMinusZ = (ctrZ-1)*xDim;
			for (int ctrX=0;ctrX<xDim-1;ctrX++) {
				int offsetROI = ctrX + offsetROIZ;
				int offsetROIMinusX = ctrX - 1 + offsetROIZ;
				int offsetROIMinusZ = ctrX + offsetROIZMinusZ;
				slice[offsetROI] = 0;
				current = volData.getValue(ctrX, sliceNum, ctrZ);
				if (!(current >= min && current <= max))
					continue;
				if ((ctrX != 0) && (slice[offsetROIMinusX] != 0) && (ctrZ != 0) && (slice[offsetROIMinusZ] != 0)) {
					slice[offsetROI] = slice[offsetROIMinusX];
					if (slice[offsetROIMinusX] != slice[offsetROIMinusZ])
						equivSetManager.addPair(slice[offsetROIMinusX], slice[offsetROIMinusZ]);
				} else if ((ctrX != 0) && (slice[offsetROIMinusX] != 0)) {
					slice[offsetROI] = slice[offsetROIMinusX];
					if (ctrZ != 0 && (slice[offsetROIMinusZ] != 0) && (slice[offsetROIMinusX] != slice[offsetROIMinusZ]))
						equivSetManager.addPair(slice[offsetROIMinusX], slice[offsetROIMinusZ]);
				} else if ((ctrZ != 0) && (slice[offsetROIMinusZ] != 0)) {
					slice[offsetROI] = slice[offsetROIMinusZ];
					if ((ctrX != 0) && (slice[offsetROIMinusX] != 0) && (slice[offsetROIMinusX] != slice[offsetROIMinusZ]))
						equivSetManager.addPair(slice[offsetROIMinusX], slice[offsetROIMinusZ]);
				} else {
					equivSetManager.incrementSetMap();
					componentCtr++;
					slice[offsetROI] = componentCtr;
				} 
			}
		}
		// The coronal slice buffer is laid out as x + xDim*z, so startPoint.y indexes Z here.
		int seed = slice[startPoint.x + xDim * startPoint.y];
		boolean[] contains = new boolean[componentCtr + 1];
		findConnectedLabels(contains,equivSetManager,seed);
		int xLimit = xDim-1;
		int zLimit = zDim-1;
		/* Rescanning to set ROI data */
		for (int ctrZ=0; ctrZ<zLimit; ctrZ++) {
			int offsetROIZ = xDim * ctrZ;
			int offsetROIByteArrayZ = xDim * yDim * ctrZ;
			for (int ctrX=0;ctrX<xLimit;ctrX++) {
				int offsetROI = ctrX + offsetROIZ;
				// Maps the slice position back to the volume index: x + xDim*sliceNum +
				// xDim*yDim*z.
				int offsetROIByteArray = ctrX + offsetROIY + offsetROIByteArrayZ;
				long oldMaskData = roiBuffer.getCurrent(offsetROIByteArray);
				if (contains[slice[offsetROI]]) 
					roiBuffer.putCurrent(offsetROIByteArray, oldMaskData | MASKS[currentROI]);
				else{	      	  
					roiBuffer.putCurrent(offsetROIByteArray,oldMaskData);
				}
			}
		}
		finishedChangingROI("grew", MASKS[currentROI], -1);
		updateUsedROIs(roiBuffer.getSelected());
	}



}
