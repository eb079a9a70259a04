package edu.garsalio.ric.roi;

import edu.garsalio.ric.utilities.ProgressBar;
import edu.garsalio.ric.utilities.ProgressBarListener;
import edu.garsalio.ric.volume.Coordinate;
import edu.garsalio.ric.volume.Volume;
import edu.garsalio.ric.volume.VoxelDimensions;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;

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

	private int[] xyBuffer;
	private int[] axialBuffer;
	private int[] axialBuffer2;
	private ByteBuffer maskBuffer;
	private ByteBuffer labelBuffer;

	private ROIManagerROI[] rois;

	private ROIManagerUser user;
	private ProgressBarListener pbListener;
	private ROIClipboard undoClipboard;
	private ROIClipboard editClipboard;

	private byte[] buffer = new byte[bufSize];

	/**
	 * Each voxel byte holds up to eight ROIs as bits; entry i is the bit for ROI i, so currentROI
	 * must be 0..7.
	 */
	public static final byte[] storedMask = { 1, 2, 4, 8, 16, 32, 64, (byte) 128 };

	class KillException extends Exception {
		private static final long serialVersionUID = 1;

		public KillException() {
		}

		public KillException(KillException E) {
			super(E);
		}

		public String getMessage() {
			return "Process killed! " + super.getMessage();
		}
	}

	public void doSelectedComponentDilate3D(Coordinate position, boolean isSmart, double bottom, double top) {
		doSelectedComponentAction3D(position, false, false, true, false, false, isSmart, bottom, top);
	}

	public void doSelectedComponentErode3D(Coordinate position, boolean isSmart, double bottom, double top) {
		doSelectedComponentAction3D(position, false, false, false, true, false, isSmart, bottom, top);
	}

	public void doSelectedComponentCopy3D(Coordinate position) {
		// Passing -1 for the bounds has no effect because smart mode is off.
		doSelectedComponentAction3D(position, false, false, false, false, true, false, -1, -1);
	}

	public void doSelectedComponentAction3D(Coordinate position, boolean perform, boolean remove, boolean dilate,
			boolean erode, boolean copy, boolean isSmart, double bottom, double top) {
		// Dilate, erode and copy act only when the clicked voxel already carries the current ROI
		// bit. The index is x + xDim*y + xDim*yDim*z, so with 256 by 256 slices, (1, 2, 3) maps to
		// 1 + 512 + 196608 = 197121.
		if (!perform && ((maskBuffer.get(position.xInt + xDim * position.yInt + xDim * yDim * position.zInt) & storedMask[currentROI]) == 0))
			return;

		if (perform) {
			boolean oldTransform = user.isCurrentIndexTransformMode();
			boolean newTransform = user.isCurrentWorldTransformMode();
			boolean worldMode = user.isWorldMode();
			Coordinate world = new Coordinate();
			VoxelDimensions voxDims = user.getBaseVolume().getVoxelDimensions();
			Volume treatmentVolume = user.getCurrentVolume();
			double voxXSize = voxDims.getXSize();
			double voxYSize = voxDims.getYSize();
			double voxZSize = voxDims.getZSize();
			double value = 0;

			if (worldMode) {
				world.setValues(position.xInt, position.yInt, position.zInt);
				user.convertIndexToWorldCoordinate(world);
				if (newTransform)
					value = treatmentVolume.getVoxelValueAtCoordinate(world.xDbl, world.yDbl, world.zDbl, true);
				else
					value = treatmentVolume.getVoxelValueAtCoordinate(world.xDbl, world.yDbl, world.zDbl, false);
			} else {
				if (oldTransform)
					value = treatmentVolume.getVoxelValueAtMM((double) position.xInt * voxXSize,
							(double) position.yInt * voxYSize, (double) position.zInt * voxZSize, true, true);
				else
					value = treatmentVolume.getVoxelValueAtMM((double) position.xInt * voxXSize,
							(double) position.yInt * voxYSize, (double) position.zInt * voxZSize, false, true);
			}

			// In smart add, a seed value outside [bottom, top], bounds included, aborts before any
			// work starts.
			if (isSmart && (value < bottom || value > top))
				return;
		}

		// Final copies are needed because the anonymous Runnable captures them.
		final boolean inValueRange = perform;
		final boolean inMask = remove;
		final boolean inCopy = copy;
		final boolean inDilate = dilate;
		final boolean inErode = erode;
		final boolean inSmart = isSmart;
		final double inLower = bottom;
		final double inUpper = top;
		final Coordinate inCoord = position;

		// The work runs on a new thread; editingDisabled stays true until the finally block clears
		// it.
		Runnable doSomething = new Runnable() {
			public void run() {
				boolean inRegion[];
				ProgressBar progBar = null;
				editingDisabled = true;
				try {
					if (inValueRange) {
						if (maskBuffer == null) {
							user.makeROIFileBuffer();
							if (maskBuffer == null)
								return;
						}
						// The first edit to an unused ROI marks it used and initializes it before
						// any bits are written.
						if ((usedROIs & storedMask[currentROI]) == 0) {
							usedROIs |= storedMask[currentROI];
							initCurrentROI();
						}
					}

					// Labels are read one slice at a time as ints in z, y, x order, so xyBuffer
					// and both axial buffers must each hold xDim*yDim entries; slice 0 is read
					// here and slice z+1 inside the loop.
					IntBuffer labelBufAsInt = labelBuffer.asIntBuffer();
					int[] axialBuf = axialBuffer2, xyBuf = xyBuffer, prevAxialBuf = axialBuffer, temp3DInt;
					int y_x_z;

					if (!inCopy) {
						user.resetAllClipboardsUndo();
						isDirty = true;
						hasUndo = true;
						hasRedo = false;
						// Edits visit x, y and z only up to dim - 2, so the undo clipboard
						// receives exactly (xDim-1)*(yDim-1)*(zDim-1) bytes; these bounds must
						// stay in step with the loop limits below.
						setUndoDimensions(0, xDim - 2, 0, yDim - 2, 0, zDim - 2, 0);
						undoClipboard.initializePutting();
					}

					if (!user.isShowingROI())
						user.setShowROIEdge(true);
					progBar = new ProgressBar(pbListener, "Finding Region");
					ProgressBar foo = null;

					if (inValueRange) {
						inRegion = findSetOfConnectedValues3D(inCoord, inSmart, inLower, inUpper, progBar);
					} else {
						inRegion = findSetOfConnectedLabels3D(inCoord, progBar);
					}

					if (inCopy) {
						user.setClipboardUser();
						editClipboard.setCopyMask(storedMask[currentROI]);
						editClipboard
								.setDimensions(xDim, yDim, zDim, user.getBaseVolume().getXSize(),
										user.getBaseVolume().getYSize(), user.getBaseVolume().getZSize());
						editClipboard.initializePutting();
						// Resets only position and limit, not contents; all accesses below use
						// absolute indices.
						maskBuffer.clear();
						clearBuffer();
						editClipboard.setSliceCopyState(false);
					}

					boolean oldTransform = user.isCurrentIndexTransformMode();
					boolean newTransform = user.isCurrentWorldTransformMode();
					boolean worldMode = user.isWorldMode();
					Coordinate world = new Coordinate();
					VoxelDimensions voxDims = user.getBaseVolume().getVoxelDimensions();
					Volume treatmentVolume = user.getCurrentVolume();
					double voxXSize = voxDims.getXSize();
					double voxYSize = voxDims.getYSize();
					double voxZSize = voxDims.getZSize();
					double value = 0;

					// Copy visits every voxel while edits skip the last column, row and slice;
					// with xDim = 4, copy covers x 0..3 and edits cover x 0..2.
					int xUpper = (inCopy) ? xDim : xDim - 1;
					int yUpper = (inCopy) ? yDim : yDim - 1;
					int zUpper = (inCopy) ? zDim : zDim - 1;
					labelBufAsInt.rewind();
					labelBufAsInt.get(xyBuf);
					if (inDilate)
						progBar.setDescription("Dilating Region");
					else if (inErode)
						progBar.setDescription("Eroding Region");
					else if (inCopy)
						progBar.setDescription("Copying Region");
					else if (inValueRange)
						progBar.setDescription("Adding Region");
					else if (inMask)
						progBar.setDescription("Removing Region");
					else
						progBar.setDescription("Preserving Region");

					for (int z = 0; z < zUpper; z++) {
						if (progBar != null)
							progBar.setValue(z);
						int y_x_zTmp3 = xDim * yDim * z;
						// On the last slice there is no next slice to read, so axialBuf keeps
						// stale labels; every use of it below is guarded by z < zDim - 1.
						if (z < zDim - 1) {
							labelBufAsInt.get(axialBuf);
						}
						for (int y = 0; y < yUpper; y++) {
							int y_x_zTmp2 = xDim * y;
							for (int x = 0; x < xUpper; x++) {
								// Checked per voxel so closing stops the job; KillException skips
								// the error dialog.
								if (user.isClosing())
									throw new KillException();
								y_x_z = x + y_x_zTmp2;
								y_x_z += y_x_zTmp3;
								// The mask byte is read before this voxel is changed, and dilate
								// and erode test inRegion on labels fixed before the loop, so
								// edits in this pass never feed later voxels: each call grows or
								// shrinks the region by only one voxel.
								byte mask = maskBuffer.get(y_x_z);
								if (!inCopy)
									undoClipboard.put(mask);

								if (inDilate) {
									if (inSmart) {
										if (worldMode) {
											world.setValues(x, y, z);
											user.convertIndexToWorldCoordinate(world);
											if (newTransform)
												value = treatmentVolume.getVoxelValueAtCoordinate(world.xDbl,
														world.yDbl, world.zDbl, true);
											else
												value = treatmentVolume.getVoxelValueAtCoordinate(world.xDbl,
														world.yDbl, world.zDbl, false);
										} else {
											if (oldTransform)
												value = treatmentVolume.getVoxelValueAtMM((double) x * voxXSize,
														(double) y * voxYSize, (double) z * voxZSize, true, true);
											else
												value = treatmentVolume.getVoxelValueAtMM((double) x * voxXSize,
														(double) y * voxYSize, (double) z * voxZSize, false, true);
										}
										// A voxel outside the region gains the ROI bit if any of
										// its six face neighbours is inside; in smart mode its
										// value must also lie in [inLower, inUpper], bounds
										// included.
										if (!inRegion[xyBuf[y_x_zTmp2 + x]]) {
											if (x > 0 && inRegion[xyBuf[y_x_zTmp2 + x - 1]] && value >= inLower
													&& value <= inUpper) {
												maskBuffer.put(y_x_z, (byte) (mask | storedMask[currentROI]));
											} else if (x < xDim - 1 && inRegion[xyBuf[y_x_zTmp2 + x + 1]]
													&& value >= inLower && value <= inUpper) {
												maskBuffer.put(y_x_z, (byte) (mask | storedMask[currentROI]));
											} else if (y > 0 && inRegion[xyBuf[y_x_zTmp2 - xDim + x]] && value >= inLower
													&& value <= inUpper) {
												maskBuffer.put(y_x_z, (byte) (mask | storedMask[currentROI]));
											} else if (y < yDim - 1 && inRegion[xyBuf[y_x_zTmp2 + xDim + x]]
													&& value >= inLower && value <= inUpper) {
												maskBuffer.put(y_x_z, (byte) (mask | storedMask[currentROI]));
											} else if (z > 0 && inRegion[prevAxialBuf[y_x_zTmp2 + x]] && value >= inLower
													&& value <= inUpper) {
												maskBuffer.put(y_x_z, (byte) (mask | storedMask[currentROI]));
											} else if (z < zDim - 1 && inRegion[axialBuf[y_x_zTmp2 + x]] && value >= inLower
													&& value <= inUpper) {
												maskBuffer.put(y_x_z, (byte) (mask | storedMask[currentROI]));
											}
										}
									} else {
										if (!inRegion[xyBuf[y_x_zTmp2 + x]]) {
											if (x > 0 && inRegion[xyBuf[y_x_zTmp2 + x - 1]]) {
												maskBuffer.put(y_x_z, (byte) (mask | storedMask[currentROI]));
											} else if (x < xDim - 1 && inRegion[xyBuf[y_x_zTmp2 + x + 1]]) {
												maskBuffer.put(y_x_z, (byte) (mask | storedMask[currentROI]));
											} else if (y > 0 && inRegion[xyBuf[y_x_zTmp2 - xDim + x]]) {
												maskBuffer.put(y_x_z, (byte) (mask | storedMask[currentROI]));
											} else if (y < yDim - 1 && inRegion[xyBuf[y_x_zTmp2 + xDim + x]]) {
												maskBuffer.put(y_x_z, (byte) (mask | storedMask[currentROI]));
											} else if (z > 0 && inRegion[prevAxialBuf[y_x_zTmp2 + x]]) {
												maskBuffer.put(y_x_z, (byte) (mask | storedMask[currentROI]));
											} else if (z < zDim - 1 && inRegion[axialBuf[y_x_zTmp2 + x]]) {
												maskBuffer.put(y_x_z, (byte) (mask | storedMask[currentROI]));
											}
										}
									}
								} else if (inErode) {
									if (inSmart) {
										if (worldMode) {
											world.setValues(x, y, z);
											user.convertIndexToWorldCoordinate(world);
											if (newTransform)
												value = treatmentVolume.getVoxelValueAtCoordinate(world.xDbl,
														world.yDbl, world.zDbl, true);
											else
												value = treatmentVolume.getVoxelValueAtCoordinate(world.xDbl,
														world.yDbl, world.zDbl, false);
										} else {
											if (oldTransform)
												value = treatmentVolume.getVoxelValueAtMM((double) x * voxXSize,
														(double) y * voxYSize, (double) z * voxZSize, true, true);
											else
												value = treatmentVolume.getVoxelValueAtMM((double) x * voxXSize,
														(double) y * voxYSize, (double) z * voxZSize, false, true);
										}
										if (inRegion[xyBuf[y_x_zTmp2 + x]]) {
											// A value equal to inLower or inUpper counts as
											// outside here, so a voxel sitting on a bound is
											// eroded.
											if ((x == 0 || y == 0 || z == 0) && (value <= inLower || value >= inUpper)) {
												maskBuffer.put(y_x_z, (byte) (mask & ~storedMask[currentROI]));
											} else if (x > 0 && !inRegion[xyBuf[y_x_zTmp2 + x - 1]]
													&& (value <= inLower || value >= inUpper)) {
												maskBuffer.put(y_x_z, (byte) (mask & ~storedMask[currentROI]));
											} else if (x < xDim - 1 && !inRegion[xyBuf[y_x_zTmp2 + x + 1]]
													&& (value <= inLower || value >= inUpper)) {
												maskBuffer.put(y_x_z, (byte) (mask & ~storedMask[currentROI]));
											} else if (y > 0 && !inRegion[xyBuf[y_x_zTmp2 - xDim + x]]
													&& (value <= inLower || value >= inUpper)) {
												maskBuffer.put(y_x_z, (byte) (mask & ~storedMask[currentROI]));
											} else if (y < yDim - 1 && !inRegion[xyBuf[y_x_zTmp2 + xDim + x]]
													&& (value <= inLower || value >= inUpper)) {
												maskBuffer.put(y_x_z, (byte) (mask & ~storedMask[currentROI]));
											} else if (z > 0 && !inRegion[prevAxialBuf[y_x_zTmp2 + x]]
													&& (value <= inLower || value >= inUpper)) {
												maskBuffer.put(y_x_z, (byte) (mask & ~storedMask[currentROI]));
											} else if (z < zDim - 1 && !inRegion[axialBuf[y_x_zTmp2 + x]]
													&& (value <= inLower || value >= inUpper)) {
												maskBuffer.put(y_x_z, (byte) (mask & ~storedMask[currentROI]));
											}
										}
									} else {
										if (inRegion[xyBuf[y_x_zTmp2 + x]]) {
											// In plain erode, any region voxel on the x, y or z
											// zero face is always removed.
											if (x == 0 || y == 0 || z == 0) {
												maskBuffer.put(y_x_z, (byte) (mask & ~storedMask[currentROI]));
											} else if (x > 0 && !inRegion[xyBuf[y_x_zTmp2 + x - 1]]) {
												maskBuffer.put(y_x_z, (byte) (mask & ~storedMask[currentROI]));
											} else if (x < xDim - 1 && !inRegion[xyBuf[y_x_zTmp2 + x + 1]]) {
												maskBuffer.put(y_x_z, (byte) (mask & ~storedMask[currentROI]));
											} else if (y > 0 && !inRegion[xyBuf[y_x_zTmp2 - xDim + x]]) {
												maskBuffer.put(y_x_z, (byte) (mask & ~storedMask[currentROI]));
											} else if (y < yDim - 1 && !inRegion[xyBuf[y_x_zTmp2 + xDim + x]]) {
												maskBuffer.put(y_x_z, (byte) (mask & ~storedMask[currentROI]));
											} else if (z > 0 && !inRegion[prevAxialBuf[y_x_zTmp2 + x]]) {
												maskBuffer.put(y_x_z, (byte) (mask & ~storedMask[currentROI]));
											} else if (z < zDim - 1 && !inRegion[axialBuf[y_x_zTmp2 + x]]) {
												maskBuffer.put(y_x_z, (byte) (mask & ~storedMask[currentROI]));
											}
										}
									}
								} else if (inCopy) {
									if (inRegion[xyBuf[y_x_zTmp2 + x]])
										editClipboard.put(mask);
									else
										editClipboard.put((byte) 0);
								} else if (inValueRange) {
									// Voxels outside the region are written back unchanged, so
									// other ROIs' bits survive.
									if (inRegion[xyBuf[y_x_zTmp2 + x]])
										maskBuffer.put(y_x_z, (byte) (mask | storedMask[currentROI]));
									else
										maskBuffer.put(y_x_z, mask);
								} else if (!inMask && !inRegion[xyBuf[y_x_zTmp2 + x]]) {
									maskBuffer.put(y_x_z, (byte) (mask & ~storedMask[currentROI]));
								} else if (inMask && inRegion[xyBuf[y_x_zTmp2 + x]]) {
									maskBuffer.put(y_x_z, (byte) (mask & ~storedMask[currentROI]));
								}
							}
						}
						// shift slice labels: previous <- current <- next
						temp3DInt = prevAxialBuf;
						// Rotates the three slice arrays so the current slice becomes previous and
						// the next becomes current, reusing storage instead of allocating per
						// slice.
						prevAxialBuf = xyBuf;
						xyBuf = axialBuf;
						axialBuf = temp3DInt;
					}

					if (inCopy) {
						editClipboard.finishPutting();
					} else {
						// An ROI left with no voxels is dropped from the used set, and the
						// selected set is narrowed to match.
						if (isEmptyOf(currentROI)) {
							isDirty = true;
							usedROIs &= ~storedMask[currentROI];
							selectedROIs &= usedROIs;
						}
						undoClipboard.finishPutting();
						String label = null;
						if (inDilate)
							label = "dilated component 3D";
						else if (inErode)
							label = "eroded component 3D";
						else if (inValueRange)
							label = "added region 3D";
						else if (inMask)
							label = "removed component 3D";
						else
							label = "preserved component 3D";
						user.roiHasChanged(rois[currentROI], label);
					}
					progBar.setValue(progBar.getMax());
				} catch (KillException kE) {
					System.err.println("Error accessing work files!");
					System.err.println("Exception: " + kE.getMessage());
					if (Volume.PRINT_STACK_TRACES)
						kE.printStackTrace(System.err);
				} catch (Exception e) {
					System.err.println("Error accessing work files!");
					System.err.println("Exception: " + e.getMessage());
					if (Volume.PRINT_STACK_TRACES)
						e.printStackTrace(System.err);
					user.showErrorDialog("Problem accessing work files!", "Image Operation Failed");
				} finally {
					// This runs on every exit, including the early return when no mask buffer
					// could be made, so listeners always see a change with a null label.
					user.roiHasChanged(rois[currentROI], null);
					if (progBar != null)
						progBar.setValue(progBar.getMax());
					editingDisabled = false;
				}
			}
		};

		(new Thread(doSomething)).start();
	}
}
