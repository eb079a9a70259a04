package edu.garsalio.ric.roi;

import edu.garsalio.ric.utilities.ProgressBar;
import edu.garsalio.ric.utilities.ProgressBarListener;
import edu.garsalio.ric.volume.Coordinate;
import edu.garsalio.ric.volume.Volume;
import java.nio.ByteBuffer;

public class ROIManager implements ROIMaskManager {

	/*
	 * True if an undo is possible
	 */
	public boolean hasUndo;

	/*
	 * True if a redo is possible
	 */
	public boolean hasRedo;

	/*
	 * True if the ROI mask has been changed.
	 */
	public boolean isDirty;

	/*
	 * True if the manager cannot perform an editing operation at this time
	 */
	public boolean editingDisabled;

	/*
	 * Bit flags of the defined ROIs. The flag is off/on (0/1) if the ROI is undefined/defined.
	 */
	private byte usedROIs;

	/*
	 * Bit flags of the selected ROIs. The flag is off/on (0/1) if an ROI is unselected/selected.
	 */
	private byte selectedROIs;

	/*
	 * The current x dimension of the volume.
	 */
	private int xDim;

	/*
	 * The current y dimension of the volume.
	 */
	private int yDim;

	/*
	 * The current z dimension of the volume.
	 */
	private int zDim;

	/*
	 * The index of the current ROI
	 */
	private int currentROI;

	/*
	 * Per-ROI shape data of the axial, coronal and sagittal slices, indexed by ROI number.
	 */
	private byte[][] axialROIShapeData, coronalROIShapeData, sagittalROIShapeData;

	/*
	 * Per-plane work buffers holding the ROI bits of each pixel of a slice.
	 */
	private int[] xyBuffer;
	private int[] xzBuffer;
	private int[] yzBuffer;

	/*
	 * A buffer containing the ROI bits of every voxel in the volume
	 */
	private ByteBuffer maskBuffer;

	/*
	 * The ROIs
	 */
	private ROIManagerROI[] rois;

	/*
	 * The object that uses this manager.
	 */
	private ROIManagerUser user;

	/*
	 * The listener that progress bars of this manager report to.
	 */
	private ProgressBarListener pbListener;

	/*
	 * Holds the previous mask bytes of an edit for undo and redo.
	 */
	private ROIClipboard undoClipboard;

	/*
	 * The ROI bits for bytes
	 */
	public static final byte[] storedMask = { 0x01, 0x02, 0x04, 0x08, 0x10, 0x20, 0x40, (byte) 0x80 };

	/*
	 * Exception indicating that a process was stopped before it finished
	 */
	class KillException extends Exception {
		private static final long serialVersionUID = 1L;

		public KillException() { super(); }
		public KillException(KillException e) { super(e); }
		/**
		 * A KillException made with no cause has a null message, so it reads "Process killed!
		 * null".
		 */
		public String getMessage() { return "Process killed! " + super.getMessage(); }
	}

	/**
	 * Adds a cube or sphere shape to the ROI Mask.
	 * @param _startPoint the center point of the shape, in base volume voxels.
	 * @param _sliceDirection the slice direction recorded for undo.
	 * @param _xRadius the shape width in base volume voxels.
	 * @param _yRadius the shape height in base volume voxels.
	 * @param _zRadius the shape depth in base volume voxels.
	 * @param _radius radius in mm of the sphere.
	 * @param _isCube true if we will add a cube shape.
	 * @param _isSphere true if we will add a sphere shape.
	 */
	public void addShape(Coordinate _startPoint, int _sliceDirection, final int _xRadius, final int _yRadius, final int _zRadius,
			double _radius, final boolean _isCube, final boolean _isSphere) {

		// The buffer is created on demand through the user; if it is still null afterwards, the
		// shape is dropped without notice.
		if(maskBuffer == null) {
			user.makeROIFileBuffer();
			if(maskBuffer == null) { return; }
		}

		// The first edit of an ROI marks its bit in usedROIs and initializes it before any voxel
		// changes.
		if((usedROIs & storedMask[currentROI]) == 0) {
			//The current ROI must be added to the used ROI list
			usedROIs |= storedMask[currentROI];
			initCurrentROI();
		}

		// Undo reset and flags are set on the caller's thread before the worker starts, so hasUndo
		// is already true even if the worker later aborts.
		user.resetAllClipboardsUndo();
		isDirty = true;
		hasUndo = true;
		hasRedo = false;

		// Copied into a final local so the anonymous Runnable can read it.
		final double radius = _radius;

		//The add shape operation runs on its own thread.
		(new Thread(new Runnable() {
			public void run() {
				//Set this for the duration of this runnable -- after which the progress bar will be closed
				ProgressBar pb = new ProgressBar(pbListener, "Adding ROI");

				try {
					int oneDVoxelIndex;
					byte oneDVoxelByte;
					int v, w, y, z;
					undoClipboard.initializePutting();
					// editingDisabled stays true until the worker finishes or fails; both catch
					// blocks clear it.
					editingDisabled = true;

					if(_isCube) {
						int zDist, yDist, xDist;
						int minZ, minY, minX, maxZ, maxY, maxX;
						int startZ, endZ;
						//Determine the offsets of the shape from the start point
						minZ = -1 * (int)Math.round((double)_zRadius / 2.0);
						// Offsets give a box exactly radius voxels wide: for radius 5, round(2.5)
						// = 3, so min = -3 and max = 1.
						minY = -1 * (int)Math.round((double)_yRadius / 2.0);
						minX = -1 * (int)Math.round((double)_xRadius / 2.0);
						maxZ = minZ + _zRadius - 1;
						maxY = minY + _yRadius - 1;
						maxX = minX + _xRadius - 1;
						//Determine the affected slices
						startZ = Math.max(0, _startPoint.zInt + minX);
						endZ = Math.min(zDim - 2, _startPoint.zInt + maxZ);
						//Set the undo/redo dimensions
						setUndoDimensions(0, xDim - 2, 0, yDim - 2, startZ, endZ, _sliceDirection);
						//Initialize variables
						pb.init(0, 0, (endZ - startZ - 1));
						for(z = startZ; z <= endZ; z++) {
							pb.setValue(z - startZ);
							// Distances are start minus voxel, so with offsets -3..1 the box
							// covers start-1 through start+3.
							zDist = _startPoint.zInt - z;//distance in z voxels from the start point
							//The y direction distances
							for(y = 0; y < yDim - 1; y++) {
								yDist = _startPoint.yInt - y;//distance in y voxels from the start point
								//The x direction distances
								for(w = 0; w < xDim - 1; w++) {
									//Abort if closing.
									if(user.isClosing()) {
										throw new KillException();
									}
									xDist = _startPoint.xInt - w;//distance in x voxels from the start point
									oneDVoxelIndex = w + xDim * y + xDim * yDim * z;
									// Every voxel of the affected slices is copied to the undo
									// clipboard and written back, changed or not, in loop order.
									oneDVoxelByte = maskBuffer.get(oneDVoxelIndex);
									//Keep copy of undo ROI Mask Voxel
									undoClipboard.put(oneDVoxelByte);
									/*
									 * Create the shape by adding ROI values to voxels.
									 */
									if(xDist >= minX && xDist <= maxX && yDist >= minY && yDist <= maxY && zDist >= minZ && zDist <= maxZ) {
										// OR adds only the current ROI bit; bits of other ROIs in
										// the same voxel are kept.
										oneDVoxelByte |= storedMask[currentROI];
									}
									maskBuffer.put(oneDVoxelIndex, oneDVoxelByte);
								}
							}
						}
					} else if(_isSphere) {
						Coordinate oneDCoord = new Coordinate();
						Coordinate startPointCoord = new Coordinate();
						Volume baseVolume = user.getBaseVolume();
						double thickX = baseVolume.getXSize();
						double thickY = baseVolume.getYSize();
						double thickZ = baseVolume.getZSize();
						// The start point is scaled by the voxel sizes so that distances are
						// compared in mm against the mm radius.
						startPointCoord.setValues(_startPoint.xInt * thickX, _startPoint.yInt * thickY, _startPoint.zInt * thickZ);
						//The radius is in millimeters, so the coordinates are scaled by the voxel sizes.
						int shapeRad, minZ, maxZ;
						//Determine the affected slices
						shapeRad = Math.round(_zRadius);
						minZ = Math.max(0, _startPoint.zInt - shapeRad);
						maxZ = Math.min(zDim - 2, _startPoint.zInt + shapeRad);
						//Set the undo/redo dimensions
						setUndoDimensions(0, xDim - 2, 0, yDim - 2, minZ, maxZ, _sliceDirection);
						//Initialize variables
						pb.init(0, 0, (maxZ - minZ - 1));
						for(z = minZ; z <= maxZ; z++) {
							pb.setValue(z - minZ);
							//The y direction distances
							for(y = 0; y < yDim - 1; y++) {
								//The x direction distances
								for(v = 0; v < xDim - 1; v++) {
									//Abort if closing.
									if(user.isClosing()) {
										throw new KillException();
									}
									oneDVoxelIndex = v + xDim * y + xDim * yDim * z;
									oneDVoxelByte = maskBuffer.get(oneDVoxelIndex);
									//Keep copy of undo ROI Mask Voxel
									undoClipboard.put(oneDVoxelByte);
									//Determine the scaled coordinates of the voxel.
									oneDCoord.setValues(v * thickX, y * thickY, z * thickZ);
									//If the coordinate is inside the sphere, add the ROI value
									if(startPointCoord.distance(oneDCoord) <= radius) {
										// Voxels exactly at the radius are included.
										oneDVoxelByte |= storedMask[currentROI];
									}
									maskBuffer.put(oneDVoxelIndex, oneDVoxelByte);
								}
							}
						}
					}

					//All done
					pb.setValue(pb.getMax());
					undoClipboard.finishPutting();
					editingDisabled = false;
					// Listeners are told only after a full pass. On abort or error the mask may be
					// partly edited and no change is reported.
					user.roiHasChanged(rois[currentROI], "added");
				} catch(KillException k) {
					// An abort while closing prints the same message as a failure but shows no
					// dialog.
					System.err.println("Error accessing work files!");
					System.err.println("Exception: " + k.getMessage());
					if(Volume.PRINT_STACK_TRACES) {
						k.printStackTrace(System.err);
					}
					pb.setValue(pb.getMax());
					editingDisabled = false;
				} catch(Exception e) {
					System.err.println("Error accessing work files!");
					System.err.println("Exception: " + e.getMessage());
					if(Volume.PRINT_STACK_TRACES) {
						e.printStackTrace(System.err);
					}
					editingDisabled = false;
					pb.setValue(pb.getMax());
					user.showErrorDialog("Problem accessing work files!", "Image Operation Failed");
				}
			}
		})).start();
	}

	/**
	 * Propagates the selected ROI shapes of a slice through a range of slices.
	 * @param _sliceDirection the direction to propagate.
	 * @param minIndex the starting index, or the minimum axial, coronal, or sagittal number to propagate to.
	 * @param maxIndex the ending index, or the maximum axial, coronal, or sagittal number to propagate to.
	 */
	public void propogate(int _sliceDirection, final int minIndex, final int maxIndex) {

		boolean multiSelect = isMultiSelected();
		//The highest selected ROI.
		int j = 0;
		if(!multiSelect) {
			for(int i = 0; i < 8; i++) {
				if((selectedROIs >> i) != 0) { j = i; }
			}
		}
		// In single-select mode selectedNumF picks which ROI's shape data is read, but the bit
		// written is always currentROI.
		final int selectedNumF = j;

		if(maskBuffer == null) {
			user.makeROIFileBuffer();
			if(maskBuffer == null) { return; }
		}

		// With several ROIs selected, no ROI is added to usedROIs here.
		if(!multiSelect && (usedROIs & storedMask[currentROI]) == 0) {
			//The current ROI must be added to the used ROI list
			usedROIs |= storedMask[currentROI];
			initCurrentROI();
		}

		user.resetAllClipboardsUndo();
		isDirty = true;
		hasUndo = true;
		hasRedo = false;

		final int sliceDirection = _sliceDirection;//0 = Axial, 1 = Coronal, 2 = Sagittal

		//The propagation operation runs on its own thread.
		(new Thread(new Runnable() {
			public void run() {
				//Set this for the duration of this runnable -- after which the progress bar will be closed
				ProgressBar pb = new ProgressBar(pbListener, "Propagating ROI");

				try {
					int v, w, x, y, z;
					int oneDVoxelIndex;
					byte oneDVoxelByte;
					undoClipboard.initializePutting();
					editingDisabled = true;

					if(sliceDirection == 0) {//0 == Axial
						//Set the undo/redo dimensions
						setUndoDimensions(0, xDim - 2, 0, yDim - 2, minIndex, maxIndex, sliceDirection);
						//Initialize variables
						pb.init(0, 0, (maxIndex - minIndex - 1));
						//Loop through z (axials)
						for(z = minIndex; z <= maxIndex; z++) {
							pb.setValue(z - minIndex);
							//The y direction distances
							for(y = 0; y < yDim - 1; y++) {
								//The x direction distances
								for(w = 0; w < xDim - 1; w++) {
									//Abort if closing.
									if(user.isClosing()) {
										throw new KillException();
									}
									// Shape data holds one slice indexed by in-plane position, so
									// the same pattern is ORed into every slice from minIndex to
									// maxIndex.
									oneDVoxelIndex = w + xDim * y + xDim * yDim * z;
									oneDVoxelByte = maskBuffer.get(oneDVoxelIndex);
									//Keep copy of undo ROI Mask Voxel
									undoClipboard.put(oneDVoxelByte);
									//If multiple ROIs are selected, then use only those,
									//else use only the current ROI.
									if(multiSelect) {
										// Bit 0x10 of a shape byte marks an inside pixel. (s &
										// 0x10) >>> 4 gives 0 or 1, which is shifted to bit v;
										// e.g. s = 0x13 with v = 2 sets 0x04.
										for(v = 0; v < 8; v++) {
											if(isSelected(v)) {
												//The 0x10 bit of the shape data is moved to the bit of the ROI.
												oneDVoxelByte |= ((axialROIShapeData[v][w + xDim * y] & 0x10 & 0xff) >>> 0x4) << v;
											}
										}
									} else {
										//The 0x10 bit of the shape data is moved to the bit of the current ROI.
										oneDVoxelByte |= ((axialROIShapeData[selectedNumF][w + xDim * y] & 0x10 & 0xff) >>> 0x4) << currentROI;
									}
									maskBuffer.put(oneDVoxelIndex, oneDVoxelByte);
								}
							}
						}
					} else if(sliceDirection == 1) {//1 == Coronal
						//Set the undo/redo dimensions
						setUndoDimensions(0, xDim - 2, minIndex, maxIndex, 0, zDim - 2, sliceDirection);
						//Initialize variables
						pb.init(0, 0, (maxIndex - minIndex - 1));
						//Loop through y (coronals)
						for(y = minIndex; y <= maxIndex; y++) {
							pb.setValue(y - minIndex);
							//The z direction distances
							for(z = 0; z < zDim - 1; z++) {
								//The x direction distances
								for(w = 0; w < xDim - 1; w++) {
									//Abort if closing.
									if(user.isClosing()) {
										throw new KillException();
									}
									oneDVoxelIndex = w + xDim * y + xDim * yDim * z;
									oneDVoxelByte = maskBuffer.get(oneDVoxelIndex);
									//Keep copy of undo ROI Mask Voxel
									undoClipboard.put(oneDVoxelByte);
									//If multiple ROIs are selected, then use only those,
									//else use only the current ROI.
									if(multiSelect) {
										for(v = 0; v < 8; v++) {
											if(isSelected(v)) {
												// Coronal shape data is an x-by-z plane with rows of
												// length xDim.
												oneDVoxelByte |= ((coronalROIShapeData[v][w + xDim * z] & 0x10) >>> 0x4) << v;
											}
										}
									} else {
										oneDVoxelByte |= ((coronalROIShapeData[selectedNumF][w + xDim * z] & 0x10) >>> 0x4) << currentROI;
									}
									maskBuffer.put(oneDVoxelIndex, oneDVoxelByte);
								}
							}
						}
					} else if(sliceDirection == 2) {//2 == Sagittal
						//Set the undo/redo dimensions
						setUndoDimensions(minIndex, maxIndex, 0, yDim - 2, 0, zDim - 2, sliceDirection);
						//Initialize variables
						pb.init(0, 0, (maxIndex - minIndex - 1));
						//Loop through x (sagittals)
						for(x = minIndex; x <= maxIndex; x++) {
							pb.setValue(x - minIndex);
							//The z direction distances
							for(z = 0; z < zDim - 1; z++) {
								//The y direction distances
								for(y = 0; y < yDim - 1; y++) {
									//Abort if closing.
									if(user.isClosing()) {
										throw new KillException();
									}
									// Sagittal fixes x at the loop slice; its shape data is a
									// y-by-z plane with rows of length yDim.
									oneDVoxelIndex = x + xDim * y + xDim * yDim * z;
									oneDVoxelByte = maskBuffer.get(oneDVoxelIndex);
									//Keep copy of undo ROI Mask Voxel
									undoClipboard.put(oneDVoxelByte);
									//If multiple ROIs are selected, then use only those,
									//else use only the current ROI.
									if(multiSelect) {
										for(v = 0; v < 8; v++) {
											if(isSelected(v)) {
												oneDVoxelByte |= ((sagittalROIShapeData[v][y + yDim * z] & 0x10) >>> 0x4) << v;
											}
										}
									} else {
										oneDVoxelByte |= ((sagittalROIShapeData[selectedNumF][y + yDim * z] & 0x10) >>> 0x4) << currentROI;
									}
									maskBuffer.put(oneDVoxelIndex, oneDVoxelByte);
								}
							}
						}
					}

					//All done
					pb.setValue(pb.getMax());
					undoClipboard.finishPutting();
					editingDisabled = false;
					user.roiHasChanged(rois[currentROI], "propagated");
				} catch(KillException k) {
					System.err.println("Error accessing work files!");
					System.err.println("Exception: " + k.getMessage());
					if(Volume.PRINT_STACK_TRACES) {
						k.printStackTrace(System.err);
					}
					pb.setValue(pb.getMax());
					editingDisabled = false;
				} catch(Exception e) {
					System.err.println("Error accessing work files!");
					System.err.println("Exception: " + e.getMessage());
					if(Volume.PRINT_STACK_TRACES) {
						e.printStackTrace(System.err);
					}
					editingDisabled = false;
					pb.setValue(pb.getMax());
					user.showErrorDialog("Problem accessing work files!", "Image Operation Failed");
				}
			}
		})).start();
	}

	/**
	 * Make threshold ROI for a single slice only.
	 * @param sliceIndex The slice index within the sliceDirection.
	 * @param sliceDirection The direction to make the ROI.
	 *  (0 = Axial, 1 = Coronal, 2 = Sagittal)
	 * @param threshold the threshold value
	 * @param exclude0 true if zero value should be excluded from the ROI defined by the threshold
	 */
	public void makeThresholdROI(int sliceIndex, int sliceDirection, double threshold, boolean exclude0) {
		// One axis collapses to sliceIndex while the others span 0 to dim-2. A direction outside
		// 0-2 leaves the whole volume.
		int minX, maxX, minY, maxY, minZ, maxZ;
		minX = minY = minZ = 0;
		maxX = xDim - 2;
		maxY = yDim - 2;
		maxZ = zDim - 2;
		//Depending on the direction the values change
		if(sliceDirection == 0) {
			maxZ = sliceIndex;
			minZ = sliceIndex;
		} else if(sliceDirection == 1) {
			maxY = sliceIndex;
			minY = sliceIndex;
		} else if(sliceDirection == 2) {
			maxX = sliceIndex;
			minX = sliceIndex;
		}
		//Then call doMakeThreshold
		if(!doMakeThresholdROI(minX, maxX, minY, maxY, minZ, maxZ, threshold, exclude0) && user != null) {
			// A warning is given only when nothing was found and a user exists.
			System.err.println("No data was found in that range!");
			user.showWarningDialog("No data was found in that range!", "ROI Operation Warning");
		}
	}

	/**
	 * Make threshold ROI over the whole volume.
	 * @param threshold threshold value
	 * @param exclude0 true if zero value should be excluded from the ROI defined by the threshold
	 */
	public void makeThresholdROI(final double threshold, final boolean exclude0) {
		//The threshold operation runs on its own thread.
		(new Thread(new Runnable() {
			// Runs on a new thread, unlike the single-slice version, which runs on the caller's
			// thread.
			public void run() {
				//Then call doMakeThreshold
				if(!doMakeThresholdROI(0, xDim - 2, 0, yDim - 2, 0, zDim - 2, threshold, exclude0) && user != null) {
					System.err.println("No data was found in that range!");
					user.showWarningDialog("No data was found in that range!", "ROI Operation Warning");
				}
			}
		})).start();
	}

	/**
	 * Two dimensional open operation: an erosion followed by a dilation.
	 * @param sliceIndex the slice to operate on.
	 * @param sliceDirection the slice direction (0,1,2 => axial, coronal, sagittal)
	 * @param kernelSize the kernel size
	 */
	public void open2D(int sliceIndex, int sliceDirection, int kernelSize) {
		// Only the first step is asked to record undo; the second is passed false.
		erode2D(sliceIndex, sliceDirection, kernelSize, true);
		// With false, dilate2D neither resets clipboards nor records prior bytes.
		dilate2D(sliceIndex, sliceDirection, kernelSize, false);
	}

	/**
	 * Two dimensional close operation: a dilation followed by an erosion.
	 * @param sliceIndex the slice to operate on.
	 * @param sliceDirection the slice direction (0,1,2 => axial, coronal, sagittal)
	 * @param kernelSize the kernel size
	 */
	public void close2D(int sliceIndex, int sliceDirection, int kernelSize) {
		dilate2D(sliceIndex, sliceDirection, kernelSize, true);
		erode2D(sliceIndex, sliceDirection, kernelSize, false);
	}

	/**
	 * Two dimensional dilate operations
	 * 
	 * @param sliceIndex the slice to operate on.
	 * @param sliceDirection direction of the slice (0,1,2 => axial, coronal, sagittal)
	 * @param kernelSize the kernel size
	 * @param hasUndo true if this operation should be recorded for undo
	 */
	public void dilate2D(int sliceIndex, int sliceDirection, int kernelSize, boolean hasUndo) {
		try {
			int[] oneDROIShapeData;
			int w, h;
			int i, j, b;
			// Integer division: a kernel of 5 gives radius 2, and an even size of 4 also gives 2.
			int kOffset = kernelSize / 2;
			int minX, maxX, minY, maxY, minZ, maxZ;
			minX = minY = minZ = 0;
			maxX = xDim - 2;
			maxY = yDim - 2;
			maxZ = zDim - 2;
			//Depending on the direction the values change
			if(sliceDirection == 0) {
				maxZ = sliceIndex;
				minZ = sliceIndex;
			} else if(sliceDirection == 1) {
				maxY = sliceIndex;
				minY = sliceIndex;
			} else if(sliceDirection == 2) {
				maxX = sliceIndex;
				minX = sliceIndex;
			}

			//Initialize a few things
			byte oneDVoxelByte, newOneDVoxelByte;
			int oneDVoxelIndex;
			if(hasUndo) {
				user.resetAllClipboardsUndo();
				// The undo direction is always recorded as 0, whatever sliceDirection is.
				setUndoDimensions(minX, maxX, minY, maxY, minZ, maxZ, 0);
				undoClipboard.initializePutting();
			}
			isDirty = true;
			// The field is set even when the parameter of the same name is false.
			this.hasUndo = true;
			this.hasRedo = false;
			editingDisabled = true;

			// ROI edges are turned on so the dilation is visible.
			if(!user.isShowingROI()) {
				user.setShowROIEdge(true);
			}

			//Select the work buffer of the view direction.
			oneDROIShapeData = null;
			// A direction other than 0-2 leaves this null, so the clearing loop throws and the
			// error dialog is shown.
			if(sliceDirection == 0) {
				oneDROIShapeData = xyBuffer;
			} else if(sliceDirection == 1) {
				oneDROIShapeData = xzBuffer;
			} else if(sliceDirection == 2) {
				oneDROIShapeData = yzBuffer;
			}
			for(h = 0; h < oneDROIShapeData.length; h++) {
				oneDROIShapeData[h] = 0x0;
			}

			oneDVoxelIndex = 0;
			b = 0;
			//Perform the dilation with a diamond-shaped kernel within the slice.
			if(sliceDirection == 0) {//Axial view - xy
				for(h = 0; h < oneDROIShapeData.length; h++) {
					oneDROIShapeData[h] = 0x0;
				}
				// The first pass only reads the mask and stamps kernels into the work buffer, and
				// the second pass ORs the result back. Voxels set by this call therefore never
				// seed more growth in the same call.
				for(j = minY; j <= maxY; j++) {
					for(i = minX; i <= maxX; i++) {
						//Abort if closing.
						if(user.isClosing()) {
							throw new KillException();
						}

						oneDVoxelIndex = i + xDim * j + xDim * yDim * sliceIndex;
						oneDVoxelByte = maskBuffer.get(oneDVoxelIndex);
						if(hasUndo) {
							undoClipboard.put(oneDVoxelByte);
						}
						for(w = 0; w < 8; w++) {
							if((selectedROIs & storedMask[w]) != 0 && (oneDVoxelByte & storedMask[w]) != 0) {
								//Diamond-shaped kernel of radius kOffset
								for(int y = -1 * kOffset; y <= kOffset; y++) {
									for(int x = -1 * kOffset; x <= kOffset; x++) {
										// Diamond kernel |x|+|y| <= kOffset: radius 1 covers 5
										// pixels, radius 2 covers 13.
										if((Math.abs(x) + Math.abs(y)) <= kOffset) {
											// Neighbours are clipped to the slice; the work buffer
											// rows are xDim long.
											if(i + x >= 0 && i + x <= maxX && j + y >= 0 && j + y <= maxY) {
												oneDROIShapeData[i + x + (j + y) * xDim] |= storedMask[w];
											}
										}
									}
								}
							}
						}
					}
				}
				for(j = minY; j <= maxY; j++) {
					for(i = minX; i <= maxX; i++) {
						newOneDVoxelByte = 0x0;
						for(w = 0; w < 8; w++) {
							// Only selected ROIs grow, and OR below only adds bits, never clears
							// them.
							if((selectedROIs & storedMask[w]) != 0 && (oneDROIShapeData[j * xDim + i] & storedMask[w]) != 0) {
								newOneDVoxelByte |= storedMask[w];
							}
						}
						//Add the dilated bits to the ROI Mask
						oneDVoxelIndex = i + xDim * j + xDim * yDim * sliceIndex;
						oneDVoxelByte = maskBuffer.get(oneDVoxelIndex);
						oneDVoxelByte |= newOneDVoxelByte;
						maskBuffer.put(oneDVoxelIndex, oneDVoxelByte);
					}
				}
			} else if(sliceDirection == 1) {//Coronal view - xz
				//xz is used
				for(h = 0; h < oneDROIShapeData.length; h++) {
					oneDROIShapeData[h] = 0x0;
				}
				for(j = minZ; j <= maxZ; j++) {
					for(i = minX; i <= maxX; i++) {
						//Abort if closing.
						if(user.isClosing()) {
							throw new KillException();
						}
						oneDVoxelIndex = i + xDim * sliceIndex + xDim * yDim * j;
						oneDVoxelByte = maskBuffer.get(oneDVoxelIndex);
						if(hasUndo) {
							undoClipboard.put(oneDVoxelByte);
						}
						for(w = 0; w < 8; w++) {
							if((selectedROIs & storedMask[w]) != 0 && (oneDVoxelByte & storedMask[w]) != 0) {
								//Diamond-shaped kernel of radius kOffset
								for(int y = -1 * kOffset; y <= kOffset; y++) {
									for(int x = -1 * kOffset; x <= kOffset; x++) {
										if((Math.abs(x) + Math.abs(y)) <= kOffset) {
											// Here the second in-plane axis is z, clipped to maxZ.
											if(i + x >= 0 && i + x <= maxX && j + y >= 0 && j + y <= maxZ) {
												oneDROIShapeData[i + x + (j + y) * xDim] |= storedMask[w];
											}
										}
									}
								}
							}
						}
					}
				}
				for(j = minZ; j <= maxZ; j++) {
					for(i = minX; i <= maxX; i++) {
						//Add the dilated bits to the ROI Mask
						newOneDVoxelByte = 0x0;
						for(w = 0; w < 8; w++) {
							if((selectedROIs & storedMask[w]) != 0 && (oneDROIShapeData[j * xDim + i] & storedMask[w]) != 0) {
								newOneDVoxelByte |= storedMask[w];
							}
						}
						oneDVoxelIndex = i + xDim * sliceIndex + xDim * yDim * j;
						oneDVoxelByte = maskBuffer.get(oneDVoxelIndex);
						oneDVoxelByte |= newOneDVoxelByte;
						maskBuffer.put(oneDVoxelIndex, oneDVoxelByte);
					}
				}
			} else {//Sagittal view - yz
				//yz is used
				for(h = 0; h < oneDROIShapeData.length; h++) {
					oneDROIShapeData[h] = 0x0;
				}
				for(j = minZ; j <= maxZ; j++) {
					for(i = minY; i <= maxY; i++) {
						//Abort if closing.
						if(user.isClosing()) {
							throw new KillException();
						}

						// Sagittal slices fix x at sliceIndex; i runs over y and j over z.
						oneDVoxelIndex = sliceIndex + xDim * i + xDim * yDim * j;
						oneDVoxelByte = maskBuffer.get(oneDVoxelIndex);
						if(hasUndo) {
							undoClipboard.put(oneDVoxelByte);
						}
						for(w = 0; w < 8; w++) {
							if((selectedROIs & storedMask[w]) != 0 && (oneDVoxelByte & storedMask[w]) != 0) {
								//Diamond-shaped kernel of radius kOffset
								for(int y = -1 * kOffset; y <= kOffset; y++) {
									for(int x = -1 * kOffset; x <= kOffset; x++) {
										if((Math.abs(x) + Math.abs(y)) <= kOffset) {
											if(i + x >= 0 && i + x <= maxY && j + y >= 0 && j + y <= maxZ) {
												// The yz work buffer uses rows of length yDim.
												oneDROIShapeData[i + x + (j + y) * yDim] |= storedMask[w];
											}
										}
									}
								}
							}
						}
					}
				}
				for(j = minZ; j <= maxZ; j++) {
					for(i = minY; i <= maxY; i++) {
						//Add the dilated bits to the ROI Mask
						newOneDVoxelByte = 0x0;
						for(w = 0; w < 8; w++) {
							if((selectedROIs & storedMask[w]) != 0 && (oneDROIShapeData[j * yDim + i] & storedMask[w]) != 0) {
								newOneDVoxelByte |= storedMask[w];
							}
						}
						oneDVoxelIndex = sliceIndex + xDim * i + xDim * yDim * j;
						oneDVoxelByte = maskBuffer.get(oneDVoxelIndex);
						oneDVoxelByte |= newOneDVoxelByte;
						maskBuffer.put(oneDVoxelIndex, oneDVoxelByte);
					}
				}
			}
			if(hasUndo) {
				undoClipboard.finishPutting();
			}
			editingDisabled = false;
			// The change is reported for currentROI even when several ROIs were dilated.
			user.roiHasChanged(rois[currentROI], "dilated 2D");
		} catch(KillException k) {
			System.err.println("Error accessing work files!");
			System.err.println("Exception: " + k.getMessage());
			if(Volume.PRINT_STACK_TRACES) {
				k.printStackTrace(System.err);
			}
			// An abort while closing shows no dialog.
			editingDisabled = false;
		} catch(Exception e) {
			System.err.println("Error accessing work files!");
			System.err.println("Exception: " + e.getMessage());
			if(Volume.PRINT_STACK_TRACES) {
				e.printStackTrace(System.err);
			}
			user.showErrorDialog("Problem accessing work files!", "Image Operation Failed");
			editingDisabled = false;
		}
	}

	/**
	 * Perform a 3D Open, which is a 3D erosion followed by a 3D dilation
	 * @param kernel the kernel size of the structuring element
	 * @see doErode3D
	 * @see doDilate3D
	 */
	public void open3D(final int kernel) {
		(new Thread(new Runnable() {
			// Erosion and dilation run in sequence on one new thread, so the dilation sees the
			// eroded mask; only the erosion records undo.
			public void run() {
				doErode3D(kernel, true);
				doDilate3D(kernel, false);
			}
		})).start();
	}

}
