package edu.garsalio.ric.roi.mask.manager;
import edu.garsalio.ric.mango.viewerslice.dialogs.cluster.ClusterRejectionData;
import edu.garsalio.ric.roi.ColorManager;
import edu.garsalio.ric.roi.ROIMaskManager;
import edu.garsalio.ric.roi.mask.buffers.AbstractROIBuffer;
import edu.garsalio.ric.roi.mask.buffers.ROIByteBuffer;
import edu.garsalio.ric.roi.mask.buffers.ROIIntBuffer;
import edu.garsalio.ric.roi.mask.buffers.ROILongBuffer;
import edu.garsalio.ric.roi.mask.buffers.ROIShortBuffer;
import edu.garsalio.ric.roi.mask.display.ROIShape;
import edu.garsalio.ric.volume.LabelList;
import edu.garsalio.ric.volume.LabelManager;
import edu.garsalio.ric.volume.Volume;
import java.awt.geom.AffineTransform;
import java.util.HashMap;
import java.util.Vector;

public class ROIManager implements ROIMaskManager, ColorManager, LabelManager {

	private AbstractROIBuffer roiBuffer;
	private ROIListener listener;
	private ROIShape[] axialROIShape;
	private ROIShape[] coronalROIShape;
	private ROIShape[] sagittalROIShape;
	private ROIShape[] axialROIShapeSurface;
	private ROIShape[] coronalROIShapeSurface;
	private ROIShape[] sagittalROIShapeSurface;
	private final ROIUser user;
	private boolean editingDisabled;
	private boolean hasRedo;
	private boolean hasUndo;
	private boolean isDirty;
	private int axialSelectedSlice;
	private int coronalSelectedSlice;
	private int currentROI;
	private int sagittalSelectedSlice;
	private final HashMap<Integer, ClusterRejectionData> clusterData = new HashMap<>(64);
	private final LabelList labels;
	private final byte[][] axialROIShapeData;
	private final byte[][] coronalROIShapeData;
	private final byte[][] sagittalROIShapeData;
	private final byte[][] axialROIShapeDataSurface;
	private final byte[][] coronalROIShapeDataSurface;
	private final byte[][] sagittalROIShapeDataSurface;
	private final int xDim;
	private final int yDim;
	private final int zDim;
	private static final long[] MASKS = AbstractROIBuffer.getMasks();
	
	/**
	 * Returns the selected ROIs that have at least one voxel in the box. All bounds are inclusive
	 * and must lie inside the volume.
	 */
	public long getSelectedMaskInRange(int xMin, int xMax, int yMin, int yMax, int zMin, int zMax) {
		long selectedMaskInRange = 0;
		
		long selectedROIs = roiBuffer.getSelected();
		
		for(int ctrZ = zMin; ctrZ <= zMax; ctrZ++) {
			int offsetZ = xDim * yDim * ctrZ;
			for(int ctrY = yMin; ctrY <= yMax; ctrY++) {
				int offsetY = xDim * ctrY;
				for(int ctrX = xMin; ctrX <= xMax; ctrX++) {
					selectedMaskInRange |= roiBuffer.getCurrent(ctrX + offsetY + offsetZ) & selectedROIs;
					
					// Scanning stops once every selected ROI has been seen. With nothing selected,
					// this returns 0 after the first voxel.
					if(selectedMaskInRange == selectedROIs) {
						return selectedROIs;
					}
				}
			}
		}
		
		return selectedMaskInRange;
	}
	
	@Deprecated
	public byte getSelectedROIs() {
		// The byte cast keeps only the first eight ROIs; selections above that are dropped.
		return (byte)roiBuffer.getSelected();
	}
	
	public int getSelectedSlice(int sliceDirection) {
		// Any direction other than 0 or 1 is treated as sagittal.
		if (sliceDirection == 0) {
			return axialSelectedSlice;
		} else if (sliceDirection == 1) {
			return coronalSelectedSlice;
		} else {
			return sagittalSelectedSlice;
		}
	}
	
	public ROIShape[] getShape(int sliceNum, int sliceDirection, AffineTransform transform) {
		return getShape(sliceNum, sliceDirection, transform, -1, false);
	}
	
	// Bit 16 of each shape data byte marks a voxel inside the ROI; rows are filled one ahead of path tracing.
	public ROIShape[] getShape(int sliceNum, int sliceDirection, AffineTransform transform, int roiNum, boolean surface) {
		ROIShape[] returnShape = null;
		
		boolean hasClusterData = hasClusterData();

		long used = roiBuffer.getUsed();
		
		if (sliceDirection == 0) {
			ROIShape[] shape = null;
			byte[][] data = null;
			
			if(surface) {
				shape = axialROIShapeSurface;
				data = axialROIShapeDataSurface;
			}else {
				shape = axialROIShape;
				data = axialROIShapeData;
			}
			
			// roiNum -1 prepares every color slot up to the buffer maximum. Any other value is
			// used directly as an array index, so it must be below the shape array length.
			if(roiNum != -1)
				shape[roiNum].shapeWillChange();
			else
				for(int ctr = 0; ctr < roiBuffer.getMaximumColors(); ctr++)
					shape[ctr].shapeWillChange();
			
			final int bufferOffsetSlice = sliceNum * xDim * yDim;
			
			for (int ctrY = 0; ctrY < yDim - 1; ctrY++) {
				int sliceOffsetY = xDim * ctrY;
				int bufferOffsetY = xDim * ctrY;

				if (ctrY == 0) {
					for (int ctrX = 0; ctrX < xDim; ctrX++) {
						final int offset = ctrX + sliceOffsetY;
						final int bufferOffset = ctrX + bufferOffsetY + bufferOffsetSlice;

						for (int ctr = 0; ctr < roiBuffer.getMaximumColors(); ctr++) {									
							// used is read once at the start. ROIs missing from it are skipped and
							// their data is left untouched.
							if ((used & (1L << ctr)) != 0) {
								if(roiNum == -1 || ctr == roiNum) {
									// Clearing everything but bit 0 before re-testing stops a
									// voxel that has left the ROI from keeping its inside mark
									// from an earlier call.
									data[ctr][offset] &= 1;

									if ((roiBuffer.getCurrent(bufferOffset) & MASKS[ctr]) == MASKS[ctr]) {
										ClusterRejectionData crd = hasClusterData ? getClusterData(ctr) : null;
										
										// With cluster data for this ROI, the voxel is marked
										// unless a contains table exists, hiding is off, and the
										// table entry for the value read from the cluster buffer
										// at this voxel is false. That value must be a valid index
										// into contains.
										if(crd != null) {
											if(crd.hiding || crd.contains == null) {
												data[ctr][offset] |= 16;
											}else {
												int value = crd.buffer.get(bufferOffset);
												
												if(crd.contains[value]) {
													data[ctr][offset] |= 16;
												}
											}
										}else {
											data[ctr][offset] |= 16;
										}
									}
								}
							}
						}
					}
				}

				for (int ctrX = 0; ctrX < xDim; ctrX++) {
					final int offset = ctrX + sliceOffsetY;
					final int bufferOffset = ctrX + bufferOffsetY + bufferOffsetSlice;

					for (int ctr = 0; ctr < roiBuffer.getMaximumColors(); ctr++) {									
						if ((used & (1L << ctr)) != 0) {
							if(roiNum == -1 || ctr == roiNum) {
								data[ctr][offset + xDim] &= 1;

								if ((roiBuffer.getCurrent(bufferOffset + xDim) & MASKS[ctr]) == MASKS[ctr]) {
									ClusterRejectionData crd = hasClusterData ? getClusterData(ctr) : null;
									
									if(crd != null) {
										if(crd.hiding || crd.contains == null) {
											data[ctr][offset + xDim] |= 16;
										}else {
											int value = crd.buffer.get(bufferOffset + xDim);
											
											if(crd.contains[value]) {
												data[ctr][offset + xDim] |= 16;
											}
										}
									}else {
										data[ctr][offset + xDim] |= 16;
									}
								}

								// Row ctrY is traced only after row ctrY + 1 was refreshed in this
								// same pass. The last row is filled but never passed to the path
								// builder, and a slice one row high is neither cleared nor traced.
								if ((data[ctr][offset] & 16) == 16) {
									makeAxialPath(ctrX, ctrY, ctr, surface);
								}
							}
						}
					}
				}
			}
			
			returnShape = shape;
		} else if (sliceDirection == 1) {
			ROIShape[] shape = null;
			byte[][] data = null;
			
			if(surface) {
				shape = coronalROIShapeSurface;
				data = coronalROIShapeDataSurface;
			}else {
				shape = coronalROIShape;
				data = coronalROIShapeData;
			}
			
			if(roiNum != -1)
				shape[roiNum].shapeWillChange();
			else
				for(int ctr = 0; ctr < roiBuffer.getMaximumColors(); ctr++)
					shape[ctr].shapeWillChange();
			
			// Coronal slices fix y at sliceNum, so a data row of width xDim maps to consecutive x,
			// and the next row down is the next z, xDim * yDim further in the buffer.
			int bufferOffsetSlice = sliceNum * xDim;
			
			for (int ctrY = 0; ctrY < zDim - 1; ctrY++) {
				int sliceOffsetY = xDim * ctrY;
				int bufferOffsetY = xDim * yDim * ctrY;

				if (ctrY == 0) {
					for (int ctrX = 0; ctrX < xDim; ctrX++) {
						final int offset = ctrX + sliceOffsetY;
						final int bufferOffset = ctrX + bufferOffsetSlice + bufferOffsetY;

						for (int ctr = 0; ctr < roiBuffer.getMaximumColors(); ctr++) {									
							if ((used & (1L << ctr)) != 0) {
								if(roiNum == -1 || ctr == roiNum) {
									data[ctr][offset] &= 1;

									if ((roiBuffer.getCurrent(bufferOffset) & MASKS[ctr]) == MASKS[ctr]) {
										ClusterRejectionData crd = hasClusterData ? getClusterData(ctr) : null;
										
										if(crd != null) {
											if(crd.hiding || crd.contains == null) {
												data[ctr][offset] |= 16;
											}else {
												int value = crd.buffer.get(bufferOffset);
												
												if(crd.contains[value]) {
													data[ctr][offset] |= 16;
												}
											}
										}else {
											data[ctr][offset] |= 16;
										}
									}
								}
							}
						}
					}
				}

				for (int ctrX = 0; ctrX < xDim; ctrX++) {
					final int offset = ctrX + sliceOffsetY;
					final int bufferOffset = ctrX + bufferOffsetSlice + bufferOffsetY;

					for (int ctr = 0; ctr < roiBuffer.getMaximumColors(); ctr++) {									
						if ((used & (1L << ctr)) != 0) {
							if(roiNum == -1 || ctr == roiNum) {
								data[ctr][offset + xDim] &= 1;

								if ((roiBuffer.getCurrent(bufferOffset + xDim * yDim) & MASKS[ctr]) == MASKS[ctr]) {
									ClusterRejectionData crd = hasClusterData ? getClusterData(ctr) : null;
									
									if(crd != null) {
										if(crd.hiding || crd.contains == null) {
											data[ctr][offset + xDim] |= 16;
										}else {
											int value = crd.buffer.get(bufferOffset + xDim * yDim);
											
											if(crd.contains[value]) {
												data[ctr][offset + xDim] |= 16;
											}
										}
									}else {
										data[ctr][offset + xDim] |= 16;
									}
								}

								if ((data[ctr][offset] & 16) == 16) {
									makeCoronalPath(ctrX, ctrY, ctr, surface);
								}
							}
						}
					}
				}
			}
			
			returnShape = shape;
		} else {
			ROIShape[] shape = null;
			byte[][] data = null;
			
			if(surface) {
				shape = sagittalROIShapeSurface;
				data = sagittalROIShapeDataSurface;
			}else {
				shape = sagittalROIShape;
				data = sagittalROIShapeData;
			}
			
			if(roiNum != -1)
				shape[roiNum].shapeWillChange();
			else
				for(int ctr = 0; ctr < roiBuffer.getMaximumColors(); ctr++)
					shape[ctr].shapeWillChange();
			
			// Sagittal slices fix x at sliceNum. Each row walks y with a buffer stride of xDim,
			// and each next row is the next z, xDim * yDim further on, while the 2D data rows are
			// yDim wide. With xDim 4 and yDim 3, voxel (y 2, z 1) on slice x = 1 is buffer offset
			// 1 + 8 + 12 = 21 and data offset 2 + 3 = 5.
			final int bufferOffsetSlice = sliceNum;
			
			for (int ctrY = 0; ctrY < zDim - 1; ctrY++) {
				final int sliceOffsetY = yDim * ctrY;
				final int bufferOffsetY = xDim * yDim * ctrY;

				if (ctrY == 0) {
					for (int ctrX = 0; ctrX < yDim; ctrX++) {
						final int offset = ctrX + sliceOffsetY;
						final int bufferOffset = bufferOffsetSlice + ctrX * xDim + bufferOffsetY;

						for (int ctr = 0; ctr < roiBuffer.getMaximumColors(); ctr++) {									
							if ((used & (1L << ctr)) != 0) {
								if(roiNum == -1 || ctr == roiNum) {
									data[ctr][offset] &= 1;

									if ((roiBuffer.getCurrent(bufferOffset) & MASKS[ctr]) == MASKS[ctr]) {
										ClusterRejectionData crd = hasClusterData ? getClusterData(ctr) : null;
										
										if(crd != null) {
											if(crd.hiding || crd.contains == null) {
												data[ctr][offset] |= 16;
											}else {
												int value = crd.buffer.get(bufferOffset);
												
												if(crd.contains[value]) {
													data[ctr][offset] |= 16;
												}
											}
										}else {
											data[ctr][offset] |= 16;
										}
									}
								}
							}
						}
					}
				}

				for (int ctrX = 0; ctrX < yDim; ctrX++) {
					final int offset = ctrX + sliceOffsetY;
					final int bufferOffset = bufferOffsetSlice + ctrX * xDim + bufferOffsetY;

					for (int ctr = 0; ctr < roiBuffer.getMaximumColors(); ctr++) {									
						if ((used & (1L << ctr)) != 0) {
							if(roiNum == -1 || ctr == roiNum) {
								data[ctr][offset + yDim] &= 1;

								if ((roiBuffer.getCurrent(bufferOffset + xDim * yDim) & MASKS[ctr]) == MASKS[ctr]) {
									ClusterRejectionData crd = hasClusterData ? getClusterData(ctr) : null;
									
									if(crd != null) {
										if(crd.hiding || crd.contains == null) {
											data[ctr][offset + yDim] |= 16;
										}else {
											int value = crd.buffer.get(bufferOffset + xDim * yDim);
											
											if(crd.contains[value]) {
												data[ctr][offset + yDim] |= 16;
											}
										}
									}else {
										data[ctr][offset + yDim] |= 16;
									}
								}

								if ((data[ctr][offset] & 16) == 16) {
									makeSagittalPath(ctrX, ctrY, ctr, surface);
								}
							}
						}
					}
				}
			}
			
			returnShape = shape;
		}
		
		// The transform goes only to used shapes in the requested set. This check reads the used
		// mask again rather than the snapshot taken above.
		for (int ctr = 0; ctr < roiBuffer.getMaximumColors(); ctr++) {
			if ((roiBuffer.getUsed() & (1L << ctr)) != 0) {
				if(roiNum == -1 || ctr == roiNum) {
					returnShape[ctr].setScreenTransform(transform);
				}
			}
		}
		
		return returnShape;
	}
	
	public int getSize() {
		return xDim * yDim * zDim;
	}

	public Vector<Integer> getUsedIndices() {
		return getUsedIndices(false, false);
	}
	
	public Vector<Integer> getUsedIndicesCurrentFirst() {
		return getUsedIndices(false, true);
	}
	
	public Vector<Integer> getUsedIndicesCurrentLast() {
		return getUsedIndices(true, false);
	}
	
	public long getUsedMask() {
		return roiBuffer.getUsed();
	}
	
	@Deprecated
	public byte getUsedROIs() {
		// As with getSelectedROIs, only the first eight ROIs survive the byte cast.
		return (byte)roiBuffer.getUsed();
	}
	
	public ROIListener getListener() {
		return listener;
	}
	
	public ROIUser getUser() {
		return user;
	}

	public int getXDim() {
		return xDim;
	}
	
	public int getYDim() {
		return yDim;
	}
	
	public int getZDim() {
		return zDim;
	}

	public boolean hasClusterData() {
		// True once any cluster entry exists, whichever ROI it belongs to.
		return clusterData.size() > 0;
	}

	public boolean hasLabels() {
		return labels.hasData();
	}
	
	public boolean hasRedo() {
		return hasRedo;
	}
	
	public boolean hasROI() {
		return roiBuffer.getUsed() != 0;
	}

	public boolean hasROI(int num) {
		return (roiBuffer.getUsed() & MASKS[num]) != 0;
	}

	public boolean hasSelected() {
		return roiBuffer.getSelected() != 0;
	}

	public boolean hasSelectedInRange(int xMin, int xMax, int yMin, int yMax, int zMin, int zMax) {
		// Without an allocated buffer no ROI can be inside the box, so false is returned without
		// scanning.
		if(roiBuffer.hasBuffer()) {
			final long selectedROIs = roiBuffer.getSelected();

			for(int ctrZ = zMin; ctrZ <= zMax; ctrZ++) {
				int offsetZ = xDim * yDim * ctrZ;
				for(int ctrY = yMin; ctrY <= yMax; ctrY++) {
					int offsetY = xDim * ctrY;
					for(int ctrX = xMin; ctrX <= xMax; ctrX++) {
						if ((roiBuffer.getCurrent(ctrX + offsetY + offsetZ) & selectedROIs) != 0) {
							return true;
						}
					}
				}
			}
		}

		return false;
	}

	public boolean hasUndo() {
		return hasUndo;
	}

	public void importROI(final Volume importVolume, final boolean forceWorld, final boolean isMangoROI) {
		// Import runs on its own thread, so this returns before the import finishes.
		Thread workThread = new Thread(new Runnable() {
			public void run() {
				doImportROI(importVolume, forceWorld, isMangoROI);
			}
		}, "ROIManager.importROI() Thread");
		
		workThread.start();
	}

	public void increaseColors() {
		AbstractROIBuffer temp = null;
		
		// Each call widens the buffer one step, byte to short to int to long. When data exists,
		// the wider buffer is built from the current one; otherwise a fresh one of the same
		// dimensions is made. Once the buffer is long, temp stays null, the buffer is kept, and
		// the listener is still told the current maximum.
		if(roiBuffer instanceof ROIByteBuffer) {
			if(roiBuffer.hasBuffer()) {
				temp = new ROIShortBuffer((ROIByteBuffer)roiBuffer);
			}else {
				temp = new ROIShortBuffer(xDim, yDim, zDim);
			}
			
			// colorsWillChange runs before roiBuffer is replaced, so during it getMaximumColors
			// still reports the old count.
			colorsWillChange(16);
		}else if(roiBuffer instanceof ROIShortBuffer) {
			if(roiBuffer.hasBuffer()) {
				temp = new ROIIntBuffer((ROIShortBuffer)roiBuffer);
			}else {
				temp = new ROIIntBuffer(xDim, yDim, zDim);
			}
			
			colorsWillChange(32);
		}else if(roiBuffer instanceof ROIIntBuffer) {
			if(roiBuffer.hasBuffer()) {
				temp = new ROILongBuffer((ROIIntBuffer)roiBuffer);
			}else {
				temp = new ROILongBuffer(xDim, yDim, zDim);
			}
			
			colorsWillChange(64);
		}
		
		if(temp != null)
			roiBuffer = temp;
		
		// The listener is told after the swap, so it receives the new maximum.
		if(listener != null)
			listener.willAddMoreROIColors(roiBuffer.getMaximumColors());
	}
	
	public void initCurrentROI() {
		initROI(currentROI);
	}
	
	public void initMask(long mask) {
		// Nothing happens if every bit in mask is already used. Otherwise each set bit below the
		// color maximum goes through willUseROI, and higher bits are ignored.
		if ((roiBuffer.getUsed() & mask) != mask) {
			for (int ctr = 0; ctr < roiBuffer.getMaximumColors(); ctr++) {
				if (((mask >>> ctr) & 1) == 1) {
					willUseROI(ctr);
				}
			}
		}
	}
	
	public void initROI(int ctrVal) {
		// The ROI buffer is created on first use, so callers need not allocate it before
		// initialising an ROI.
		if(!roiBuffer.hasBuffer())
			makeROIBuffer();
		
		int ctr = ctrVal;
		
		// Indices wrap by the current color count; with 16 colors, 18 initialises slot 2.
		ctr %= roiBuffer.getMaximumColors();
		
		roiBuffer.addUsed(MASKS[ctr]);
		roiBuffer.addInited(MASKS[ctr]);
		
		// Only the axial array is tested because all three plane arrays for a slot are created
		// together. Their sizes match the rows getShape walks: xDim by yDim, xDim by zDim, and
		// yDim by zDim.
		if (axialROIShapeData[ctr] == null) {
			axialROIShapeData[ctr] = new byte[xDim * yDim];
			coronalROIShapeData[ctr] = new byte[xDim * zDim];
			sagittalROIShapeData[ctr] = new byte[yDim * zDim];

			axialROIShape[ctr].setData(xDim, yDim, axialROIShapeData[ctr]);
			coronalROIShape[ctr].setData(xDim, zDim, coronalROIShapeData[ctr]);
			sagittalROIShape[ctr].setData(yDim, zDim, sagittalROIShapeData[ctr]);
		}
		
		if (axialROIShapeDataSurface[ctr] == null) {
			axialROIShapeDataSurface[ctr] = new byte[xDim * yDim];
			coronalROIShapeDataSurface[ctr] = new byte[xDim * zDim];
			sagittalROIShapeDataSurface[ctr] = new byte[yDim * zDim];

			axialROIShapeSurface[ctr].setData(xDim, yDim, axialROIShapeDataSurface[ctr]);
			coronalROIShapeSurface[ctr].setData(xDim, zDim, coronalROIShapeDataSurface[ctr]);
			sagittalROIShapeSurface[ctr].setData(yDim, zDim, sagittalROIShapeDataSurface[ctr]);
		}
	}
	
	@Deprecated
	public void initROIMask(byte roiVal) {
		if ((roiBuffer.getUsed() & roiVal) != roiVal) {
			for (int ctr = 0; ctr < roiBuffer.getMaximumColors(); ctr++) {
				if (((roiVal >>> ctr) & 1) == 1) {
					willUseROI(ctr);
				}
			}
		}
	}

	public boolean isDirty() {
		return isDirty;
	}
	
	public boolean isEditingDisabled() {
		return editingDisabled;
	}

	public boolean isHighlighted(int roiNum) {
		// Java uses only the low six bits of a long shift count, so roiNum 64 tests the same bit
		// as roiNum 0.
		long mask = 1L << roiNum;

		return (roiBuffer.getHighlighted() & mask) != 0;
	}

	public boolean isInside(int xLoc, int yLoc, int zLoc) {
		// Voxels are stored x fastest, then y, then z; with xDim 4 and yDim 3, (1, 2, 1) is 1 + 8
		// + 12 = 21. Coordinates are not range-checked here.
		final int offset = xLoc + (yLoc * xDim) + (zLoc * xDim * yDim);

		return roiBuffer.getCurrent(offset) != 0;
	}

	public boolean isInside(int xLoc, int yLoc, int zLoc, int roiNum) {
		final int offset = xLoc + (yLoc * xDim) + (zLoc * xDim * yDim);

		return (roiBuffer.getCurrent(offset) & (1L << roiNum)) != 0;
	}

	public boolean isInsideSelected(int xLoc, int yLoc, int zLoc) {
		final int offset = xLoc + (yLoc * xDim) + (zLoc * xDim * yDim);

		return (roiBuffer.getCurrent(offset) & roiBuffer.getSelected()) != 0;
	}

	public boolean isInsideSelectedROIs(int offset) {
		return (roiBuffer.getCurrent(offset) & roiBuffer.getSelected()) != 0;
	}
	
	public boolean isMultiSelected() {
		int count = 0;
		
		long selectedROIs = roiBuffer.getSelected();
		
		// Only bits below the current color maximum are counted.
		for(int ctr = 0; ctr < roiBuffer.getMaximumColors(); ctr++) {
			if(((selectedROIs >> ctr) & 1) == 1) {
				count++;
			}
		}
		
		return count > 1;
	}

	public boolean isSelected(int color) {
		return (roiBuffer.getSelected() & MASKS[color]) != 0;
	}

	public boolean isSelected(int roiNum, int sliceNum, int sliceDirection) {
		boolean sliceMatch = false;
		
		// Unlike getSelectedSlice, a direction outside 0 to 2 yields false here.
		if((roiBuffer.getSelected() & MASKS[roiNum]) != 0) {
			if (sliceDirection == 0) {
				sliceMatch = sliceNum == axialSelectedSlice;
			} else if (sliceDirection == 1) {
				sliceMatch = sliceNum == coronalSelectedSlice;
			} else if (sliceDirection == 2) {
				sliceMatch = sliceNum == sagittalSelectedSlice;
			}
		}else {
			return false;
		}

		return sliceMatch;
	}
	
}
