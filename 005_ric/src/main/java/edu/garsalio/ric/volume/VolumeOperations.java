/*
 * Rewrites a volume's voxels in place and reads single values from it. The expression,
 * rank-filter, filter and time-statistics operations run on a new thread, except doFilter, which
 * runs on the caller's. Each threaded run marks the volume dirty, sets its operation-in-progress
 * flag, drives a ProgressBar built on the volume's listener, and on success notifies volume
 * listeners, clears the flag and calls the viewer's volumeOperationCompleted with true. On an
 * exception the flag is still cleared, and the catch blocks differ in whether the viewer is told.
 * A static set of marked volumes lets a closing viewer halt the expression loop, and filters
 * receive this object as their user.
 */
package edu.garsalio.ric.volume;

import edu.garsalio.ric.filter.Filter;
import edu.garsalio.ric.filter.FilterBuffer;
import edu.garsalio.ric.filter.FilterOperationKilledException;
import edu.garsalio.ric.filter.FilterRank;
import edu.garsalio.ric.filter.FilterUser;
import edu.garsalio.ric.mango.BasicViewer;
import edu.garsalio.ric.roi.POI;
import edu.garsalio.ric.roi.ROIManager;
import edu.garsalio.ric.utilities.AppLogger;
import edu.garsalio.ric.utilities.ProgressBar;
import edu.garsalio.ric.mango.components.progressbar.ProgressBarListener;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * The in-place operations that a viewer's volume ran on itself in the earlier version: image
 * calculator expressions, filters, series statistics, clearing an area and reading the value
 * under a point. Each works through the volume's voxel access and work buffers, marks the volume
 * as having an operation in progress while it runs, and reports to the viewer when done.
 */
public class VolumeOperations implements FilterUser {

	/**
	 * Volumes whose viewer is closing; a running operation on one of them stops at its next voxel.
	 */
	private static final Set<Volume> killedVolumes = Collections.newSetFromMap(new WeakHashMap<Volume, Boolean>());

	/**
	 * The volume every operation writes into and whose dirty mark, progress flag and progress
	 * listener they use.
	 */
	private final Volume volume;
	private final BasicViewer viewer;
	/**
	 * One Coordinate reused by getPOIValue for the world conversion, so a call allocates none.
	 */
	private final Coordinate tempCoor = new Coordinate();

	public VolumeOperations(Volume aVolume, BasicViewer aViewer) {
		volume = aVolume;
		viewer = aViewer;
	}

	/**
	 * Marks the volume so that operations running on it stop.
	 */
	public static void setAsBeingKilled(Volume aVolume) {
		// WeakHashMap is not synchronized, so every access takes this lock; its weak keys let a
		// closed volume be collected while still marked. Nothing here ever unmarks a volume, so a
		// doOperation started on it later stops at its first voxel.
		synchronized (killedVolumes) {
			killedVolumes.add(aVolume);
		}
	}

	public boolean isBeingKilled() {
		synchronized (killedVolumes) {
			// Answers for this object's volume; doOperation polls it before each voxel, and the
			// filters are given this object as their user.
			return killedVolumes.contains(volume);
		}
	}

	/**
	 * The filters make their progress bars with the listener of the volume, which is the tool box.
	 */
	public ProgressBarListener getProgressBarListener() {
		return volume.getProgressBarListener();
	}

	/**
	 * Bounds are inclusive on both ends, so 0..0 on every axis still clears one voxel. Zero is
	 * written directly, with no dirty mark, thread, progress bar or listener notice.
	 */
	public void clearArea(int xMin, int xMax, int yMin, int yMax, int zMin, int zMax) {
		int ctrX, ctrY, ctrZ;

		for (ctrZ = zMin; ctrZ <= zMax; ctrZ++) {
			for (ctrY = yMin; ctrY <= yMax; ctrY++) {
				for (ctrX = xMin; ctrX <= xMax; ctrX++) {
					volume.putVoxelValueAtIndex(ctrX, ctrY, ctrZ, 0);
				}
			}
		}
	}

	/**
	 * World mode wins over MM mode. MM mode scales the POI's index by the viewer's voxel sizes, so
	 * index (10, 4, 2) with 2 mm voxels is sampled at (20, 8, 4) mm; otherwise the index is read
	 * directly with the index transform flag.
	 */
	public double getPOIValue(POI poi, boolean isWorldMode, boolean isWorldTransformMode, boolean isIndexTransformMode, boolean isMMmode, boolean useMMmodeTransform, int transformNumMM, double xSizeViewer, double ySizeViewer, double zSizeViewer, BasicViewer aUser, int tLoc) {
		int xLoc = poi.getX();
		int yLoc = poi.getY();
		int zLoc = poi.getZ();

		if (!isWorldMode && isMMmode) {
			return volume.getVoxelValueAtMM(xLoc * xSizeViewer, yLoc * ySizeViewer, zLoc * zSizeViewer, tLoc, useMMmodeTransform, true);
		} else if (isWorldMode) {
			tempCoor.setValues(xLoc, yLoc, zLoc);
			// The POI is stored as an index, so it is converted to world space through the given
			// viewer before sampling.
			aUser.convertIndexToWorldCoordinate(tempCoor);
			return volume.getVoxelValueAtCoordinate(tempCoor.xDbl, tempCoor.yDbl, tempCoor.zDbl, tLoc, isWorldTransformMode);
		} else {
			return volume.getVoxelValueAtIndex(xLoc, yLoc, zLoc, tLoc, isIndexTransformMode);
		}
	}

	public void doOperation(final ImageOperationTreeNode op, final int xMin, final int xMax, final int yMin, final int yMax, final int zMin, final int zMax, final ROIManager roi, final boolean isInside, final boolean applyDataScales, final boolean isAllTimepoints) {
		// Works on every slice and reads kept voxels from this volume itself.
		doOperation(op, xMin, xMax, yMin, yMax, zMin, zMax, roi, isInside, false, applyDataScales, isAllTimepoints, 0);
	}

	public void doOperation(final ImageOperationTreeNode op, final int xMin, final int xMax, final int yMin, final int yMax, final int zMin, final int zMax, final ROIManager roi, final boolean isInside, boolean isOnlyROISlice, final boolean applyDataScales, final boolean isAllTimepoints, int sliceDirection) {
		// A null source volume means kept voxels are read from this volume.
		doOperation(op, xMin, xMax, yMin, yMax, zMin, zMax, roi, isInside, isOnlyROISlice, applyDataScales, isAllTimepoints, sliceDirection, null);
	}

	public void doOperation(final ImageOperationTreeNode op, final int xMin, final int xMax, final int yMin, final int yMax, final int zMin, final int zMax, final ROIManager roi, final boolean isInside, boolean isOnlyROISlice, final boolean applyDataScales, final boolean isAllTimepoints, int sliceDirection, final Volume aVolume) {
				// This method returns at once; the result reaches the viewer through
				// volumeOperationCompleted from the worker thread.
				Thread workThread = new Thread(new Runnable() {
			public void run() {
				volume.setImageAsDirty();
				// The flag is cleared on every exit path below, success or exception.
				volume.setOperationInProgress(true);

				int ctrX, ctrY, ctrZ;
				int xDim = volume.getXDim() + 1;
				int yDim = volume.getYDim() + 1;
				int zDim = volume.getZDim() + 1;
				Volume fromVolume;

				// aVolume, when given, only supplies the values of voxels left unchanged; the
				// computed values come from op.
				if (aVolume == null) {
					fromVolume = volume;
				} else {
					fromVolume = aVolume;
				}

				double result = 0;
				int volumeSize = xDim * yDim;
				boolean hasROI = roi != null;
				boolean currentSliceContainsROI = false;
				boolean isWorldMode = viewer.isWorldMode();
				boolean isIndexTransformMode = viewer.isIndexTransformMode();
				boolean isWorldTransformMode = viewer.isWorldTransformMode();
				Coordinate current = new Coordinate();
				boolean[] sliceContainsROI = null;

				//for only ROI slice
				if (isOnlyROISlice) {
					// Computed once per slice along the chosen direction (0 along z, 1 along y,
					// otherwise x) so the voxel loop needs only an array lookup. roi must be
					// non-null whenever isOnlyROISlice is set.
					if (sliceDirection == 0) {
						sliceContainsROI = new boolean[zDim - 1];

						for (int ctr = 0; ctr < zDim - 1; ctr++) {
							sliceContainsROI[ctr] = roi.hasSelectedInRange(0, xDim - 1, 0, yDim - 1, ctr, ctr);
						}
					} else if (sliceDirection == 1) {
						sliceContainsROI = new boolean[yDim - 1];

						for (int ctr = 0; ctr < yDim - 1; ctr++) {
							sliceContainsROI[ctr] = roi.hasSelectedInRange(0, xDim - 1, ctr, ctr, 0, zDim - 1);
						}
					} else {
						sliceContainsROI = new boolean[xDim - 1];

						for (int ctr = 0; ctr < xDim - 1; ctr++) {
							sliceContainsROI[ctr] = roi.hasSelectedInRange(ctr, ctr, 0, yDim - 1, 0, zDim - 1);
						}
					}
				}

				ProgressBar pb = new ProgressBar(volume.getProgressBarListener(), "Calculating Image");
				int tMin, tMax;

				// Either every timepoint or only the volume's current one; with 5 timepoints and
				// isAllTimepoints the loop runs t = 0 to 4.
				if (isAllTimepoints) {
					tMin = 0;
					tMax = volume.getNumTimepoints() - 1;
				} else {
					tMax = tMin = volume.getCurrentTimepoint();
				}

				int tCtr = 0;
				int numT = tMax - tMin + 1;
				pb.init(0, 0, zDim * numT);

				try {
					for (int ctrT = tMin; ctrT <= tMax; ctrT++) {
						// The expression's running statistics restart for each timepoint.
						op.resetStatsValue();

						for (ctrZ = zMin; ctrZ <= zMax; ctrZ++) {
							int offsetZ = (volumeSize * ctrZ);
							// Progress counts slices across timepoints, so slice 3 of the second
							// timepoint reports 3 + zDim.
							pb.setValue(ctrZ + tCtr * zDim);

							for (ctrY = yMin; ctrY <= yMax; ctrY++) {
								int offsetY = (xDim * ctrY);

								for (ctrX = xMin; ctrX <= xMax; ctrX++) {
									// Checked before every voxel so a closing viewer stops the
									// work within one voxel; the exception leaves through the
									// first catch.
									if (isBeingKilled()) { throw new FilterOperationKilledException("operation stopped"); }

									int offset = ctrX + offsetY + offsetZ;

									// Voxels in slices holding no selected ROI are skipped and
									// keep their value.
									if (isOnlyROISlice) {
										if (sliceDirection == 0) {
											currentSliceContainsROI = sliceContainsROI[ctrZ];
										} else if (sliceDirection == 1) {
											currentSliceContainsROI = sliceContainsROI[ctrY];
										} else if (sliceDirection == 2) {
											currentSliceContainsROI = sliceContainsROI[ctrX];
										}
									}

									if (!isOnlyROISlice || currentSliceContainsROI) {
										result = op.getResult(ctrX, ctrY, ctrZ, ctrT, viewer, applyDataScales);

										// World mode converts the index to world space and writes
										// through the coordinate path, passing the image transform
										// only in world transform mode.
										if (isWorldMode) {
											current.setValues(ctrX, ctrY, ctrZ);
											viewer.convertIndexToWorldCoordinate(current);

											// The XOR is true only when the voxel's ROI membership
											// equals isInside, so its negation picks voxels on the
											// excluded side: with isInside true, a voxel outside
											// the ROI keeps its source value. Then, in order, an
											// infinite result writes 0, Double.MAX_VALUE keeps the
											// source value, Double.MIN_VALUE writes 0, and any
											// other result is written.
											if (hasROI && !(roi.isInsideSelectedROIs(offset) ^ !isInside)) {
												volume.putVoxelValueAtCoordinate(current.xDbl, current.yDbl, current.zDbl, ctrT, fromVolume.getVoxelValueAtCoordinate(current.xDbl, current.yDbl, current.zDbl, ctrT, isWorldTransformMode, applyDataScales), isWorldTransformMode ? volume.getImageTransform() : null);
											} else if (Double.isInfinite(result)) {
												volume.putVoxelValueAtCoordinate(current.xDbl, current.yDbl, current.zDbl, ctrT, 0, isWorldTransformMode ? volume.getImageTransform() : null);
											} else if (result == Double.MAX_VALUE) {
												volume.putVoxelValueAtCoordinate(current.xDbl, current.yDbl, current.zDbl, ctrT, fromVolume.getVoxelValueAtCoordinate(current.xDbl, current.yDbl, current.zDbl, ctrT, isWorldTransformMode, applyDataScales), isWorldTransformMode ? volume.getImageTransform() : null);
											} else if (result == Double.MIN_VALUE) {
												volume.putVoxelValueAtCoordinate(current.xDbl, current.yDbl, current.zDbl, ctrT, 0, isWorldTransformMode ? volume.getImageTransform() : null);
											} else {
												volume.putVoxelValueAtCoordinate(current.xDbl, current.yDbl, current.zDbl, ctrT, result, isWorldTransformMode ? volume.getImageTransform() : null);
											}
										} else {
											// Index mode applies the same cases through index
											// access with the index transform flag.
											if (hasROI && !(roi.isInsideSelectedROIs(offset) ^ !isInside)) {
												volume.putVoxelValueAtIndex(ctrX, ctrY, ctrZ, ctrT, fromVolume.getVoxelValueAtIndex(ctrX, ctrY, ctrZ, ctrT, isIndexTransformMode, applyDataScales), isIndexTransformMode);
											} else if (Double.isInfinite(result)) {
												volume.putVoxelValueAtIndex(ctrX, ctrY, ctrZ, ctrT, 0, isIndexTransformMode);
											} else if (result == Double.MAX_VALUE) {
												volume.putVoxelValueAtIndex(ctrX, ctrY, ctrZ, ctrT, fromVolume.getVoxelValueAtIndex(ctrX, ctrY, ctrZ, ctrT, isIndexTransformMode, applyDataScales), isIndexTransformMode);
											} else if (result == Double.MIN_VALUE) {
												volume.putVoxelValueAtIndex(ctrX, ctrY, ctrZ, ctrT, 0, isIndexTransformMode);
											} else {
												volume.putVoxelValueAtIndex(ctrX, ctrY, ctrZ, ctrT, result, isIndexTransformMode);
											}
										}
									}
								}
							}
						}

						tCtr++;
					}

					// Listeners are notified once after all timepoints, and the flag is cleared
					// before the viewer hears of success.
					volume.notifyListenersVolumeChange(false);
					pb.setValue(pb.getMax());
					volume.setOperationInProgress(false);

					viewer.volumeOperationCompleted(true, applyDataScales, op.toString());
				} catch (FilterOperationKilledException ex) {
					volume.setOperationInProgress(false);
					System.err.println("Error accessing work files!");
					System.err.println("Exception: " + ex.getMessage());
					if (AppLogger.isDebugEnabled()) {
						ex.printStackTrace(System.err);
					}

					//ensure closure
					if (pb != null) {
						pb.setValue(pb.getMax());
					}
				} catch (Exception ex) {
					volume.setOperationInProgress(false);
					System.err.println("Error accessing work files!");
					System.err.println("Exception: " + ex.getMessage());
					if (AppLogger.isDebugEnabled()) {
						ex.printStackTrace(System.err);
					}

					//ensure closure
					if (pb != null) {
						pb.setValue(pb.getMax());
					}

					viewer.volumeOperationCompleted(false, applyDataScales, op.toString());
				}
			}
		});

		workThread.start();
	}

	/**
	 * Runs one rank filter over all columns, rows, slices and timepoints on a new thread, with the
	 * same flag, bar and reporting as doOperation; no normalization step is run here.
	 */
	public void doOperationRankFilter(final FilterRank filter, final FilterBuffer buffer) {
				Thread workThread = new Thread(new Runnable() {
			public void run() {
				volume.setImageAsDirty();
				volume.setOperationInProgress(true);

				ProgressBar pb = new ProgressBar(volume.getProgressBarListener(), "Filtering Image");

				try {
					ImageDimensions id = volume.getImageDimensions();
					filter.setBounds(id.getCols(), id.getRows(), id.getSlices(), id.getTimepoints());
					// The filter is given this object as its user and the bar to drive.
					filter.setUser(VolumeOperations.this);
					filter.setProgressBar(pb);
					filter.filter(buffer);

					volume.notifyListenersVolumeChange(false);
					volume.setOperationInProgress(false);

					viewer.volumeOperationCompleted(true, false, filter.toString());
				} catch (FilterOperationKilledException ex) {
					volume.setOperationInProgress(false);
					System.err.println("Error accessing work files!");
					System.err.println("Exception: " + ex.getMessage());
					if (AppLogger.isDebugEnabled()) {
						ex.printStackTrace(System.err);
					}

					//ensure closure
					if (pb != null) {
						pb.setValue(pb.getMax());
					}
				} catch (Exception ex) {
					volume.setOperationInProgress(false);
					System.err.println("Error accessing work files!");
					System.err.println("Exception: " + ex.getMessage());
					if (AppLogger.isDebugEnabled()) {
						ex.printStackTrace(System.err);
					}

					//ensure closure
					if (pb != null) {
						pb.setValue(pb.getMax());
					}

					viewer.volumeOperationCompleted(false, false, filter.toString());
				}
			}
		});

		workThread.start();
	}

	/**
	 * Threaded form of doFilter with viewer updates on and all timepoints.
	 */
	public void doOperationFilter(final Filter filter, final FilterBuffer buffer) {
		Thread workThread = new Thread(new Runnable() {
			public void run() {
				doFilter(filter, buffer);
			}
		});

		workThread.start();
	}

	/**
	 * Runs on the caller's thread with viewer updates on and all timepoints.
	 */
	public void doFilter(Filter filter, FilterBuffer buffer) {
		doFilter(filter, buffer, true, false);
	}

	/**
	 * Runs synchronously and returns false on any exception. With updateViewer false it neither
	 * marks the volume dirty, notifies listeners nor reports to the viewer. doCurrentTimepointOnly
	 * bounds the filter to a single timepoint.
	 */
	public boolean doFilter(Filter filter, FilterBuffer buffer, boolean updateViewer, boolean doCurrentTimepointOnly) {
		if (updateViewer) {
			volume.setImageAsDirty();
		}

		boolean success = true;

		// The flag is set even when updateViewer is false, and cleared on every path.
		volume.setOperationInProgress(true);

		try {
			ImageDimensions id = volume.getImageDimensions();

			if (doCurrentTimepointOnly) {
				filter.setBounds(id.getCols(), id.getRows(), id.getSlices(), 1);
			} else {
				filter.setBounds(id.getCols(), id.getRows(), id.getSlices(), id.getTimepoints());
			}

			filter.setUser(this);

			// Normalization, when the filter asks for it, happens before filtering.
			if (filter.isNormalize()) {
				filter.normalize();
			}

			filter.filter(buffer);

			if (updateViewer) {
				volume.notifyListenersVolumeChange(false);
			}

			volume.setOperationInProgress(false);

			if (updateViewer) {
				viewer.volumeOperationCompleted(true, false, filter.toString());
			}
		} catch (FilterOperationKilledException ex) {
			volume.setOperationInProgress(false);
			System.err.println("Error accessing work files!");
			System.err.println("Exception: " + ex.getMessage());
			if (AppLogger.isDebugEnabled()) {
				ex.printStackTrace(System.err);
			}

			success = false;
		} catch (Exception ex) {
			volume.setOperationInProgress(false);
			System.err.println("Error accessing work files!");
			System.err.println("Exception: " + ex.getMessage());
			if (AppLogger.isDebugEnabled()) {
				ex.printStackTrace(System.err);
			}

			if (updateViewer) {
				viewer.volumeOperationCompleted(false, false, filter.toString());
			}

			success = false;
		}

		return success;
	}

	/**
	 * On a new thread, combines each slice of fromVol over consecutive groups of groupByF
	 * timepoints between startT and endT, writing one output timepoint per group into this
	 * volume's work buffers. Raw floats are read, scaled with applyDataScale per voxel and
	 * timepoint, and the results are written without scaling back.
	 */
	public void doOperationTimeStats(final Volume fromVol, final int startT, final int endT, final int groupByF, final boolean isSum, final boolean isMean, final boolean isMax, final boolean isMin, final boolean isStdev) {
		Thread workThread = new Thread(new Runnable() {
			public void run() {
				volume.setImageAsDirty();
				volume.setOperationInProgress(true);

				ProgressBar pb = new ProgressBar(volume.getProgressBarListener(), "Calculating Image");
				// floatBuffer holds one raw slice, doubleBuffer the running sum, maximum or
				// minimum per voxel, and doubleBuffer2 the running sum of squares for the standard
				// deviation.
				float floatBuffer[] = new float[volume.getImageDimensions().getNumVoxelsSlice()];
				double doubleBuffer[] = new double[floatBuffer.length];
				double doubleBuffer2[] = null;

				if (isStdev) {
					doubleBuffer2 = new double[floatBuffer.length];
				}

				ImageDimensions id = volume.getImageDimensions();
				int slices = id.getSlices();
				int sliceSize = volume.getImageDimensions().getNumVoxelsSlice();
				int offsetSlice = 0;
				int offset = 0;
				int groupBy = groupByF;
				// The range is clipped to the source's timepoints; startT 0 and endT 99 on a
				// 20-timepoint source gives 0 to 19.
				int timeStart = Math.max(startT, 0);
				int timeEnd = Math.min(endT, fromVol.getNumTimepoints() - 1);

				// groupBy is capped at the source's timepoint count and must be at least 1: zero
				// makes the modulo below throw, which the catch reports as a failure.
				if (groupBy > fromVol.getNumTimepoints()) {
					groupBy = fromVol.getNumTimepoints();
				}

				int timepoints = (((timeEnd - timeStart) + 1) / groupBy) * groupBy;
				String message = "";

				if (isMean) {
					message = "meanTime";
				} else if (isMax) {
					message = "maxTime";
				} else if (isMin) {
					message = "minTime";
				} else if (isSum) {
					message = "sumTime";
				} else if (isStdev) {
					message = "sdTime";
				}

				try {
					ByteBuffer fromBuffers[] = fromVol.getWorkBuffers();
					ByteBuffer toBuffers[] = volume.getWorkBuffers();
					FloatBuffer fromWorkBuffer;
					FloatBuffer toWorkBuffer;

					if (pb != null) {
						pb.init(0, 0, slices);
					}

					for (int ctr = 0; ctr < slices; ctr++) {
						offsetSlice = ctr * sliceSize;

						for (int ctrT = timeStart; ctrT <= timeEnd; ctrT++) {
							// Each timepoint has its own ByteBuffer; rewinding puts the float view
							// at its start so position(offsetSlice) selects this slice's voxels.
							fromWorkBuffer = fromBuffers[ctrT].rewind().asFloatBuffer();

							offset = offsetSlice;
							fromWorkBuffer.position(offset);
							fromWorkBuffer.get(floatBuffer);

							// A timepoint's place in its group is (ctrT - timeStart) mod groupBy:
							// 0 seeds the accumulators, groupBy - 1 finishes and writes, anything
							// between accumulates. Timepoints after the last full group are read
							// but never written, so 7 timepoints in groups of 3 give 2 outputs.
							if ((ctrT - timeStart) % groupBy == 0) {
								//first timepoint of a group
								if (isStdev) {
									for (int ctrS = 0; ctrS < sliceSize; ctrS++) {
										double temp = fromVol.applyDataScale(offsetSlice + ctrS, ctrT, floatBuffer[ctrS]);
										doubleBuffer[ctrS] = temp;
										doubleBuffer2[ctrS] = temp * temp;
									}
								} else {
									for (int ctrS = 0; ctrS < sliceSize; ctrS++) {
										doubleBuffer[ctrS] = fromVol.applyDataScale(offsetSlice + ctrS, ctrT, floatBuffer[ctrS]);
									}
								}
								// A group of one timepoint is also its own last timepoint, so it
								// is written here. The sample standard deviation of a single value
								// is undefined.
								if (groupBy == 1) {
									for (int ctrS = 0; ctrS < sliceSize; ctrS++) {
										floatBuffer[ctrS] = isStdev ? Float.NaN : (float)doubleBuffer[ctrS];
									}
									toWorkBuffer = toBuffers[ctrT - timeStart].rewind().asFloatBuffer();
									toWorkBuffer.position(offsetSlice);
									toWorkBuffer.put(floatBuffer);
								}
							} else if ((ctrT - timeStart + 1) % groupBy == 0) {
								//last timepoint of a group, write the result
								if (isMean) {
									for (int ctrS = 0; ctrS < sliceSize; ctrS++) {
										doubleBuffer[ctrS] = doubleBuffer[ctrS] + fromVol.applyDataScale(offsetSlice + ctrS, ctrT, floatBuffer[ctrS]);
										// The mean divides the full sum by groupBy; values 2, 4
										// and 9 give 5.
										floatBuffer[ctrS] = (float)(doubleBuffer[ctrS] / groupBy);
									}
								} else if (isMax) {
									for (int ctrS = 0; ctrS < sliceSize; ctrS++) {
										double temp = fromVol.applyDataScale(offsetSlice + ctrS, ctrT, floatBuffer[ctrS]);

										if (temp > doubleBuffer[ctrS]) {
											doubleBuffer[ctrS] = temp;
										}

										floatBuffer[ctrS] = (float)doubleBuffer[ctrS];
									}
								} else if (isMin) {
									for (int ctrS = 0; ctrS < sliceSize; ctrS++) {
										double temp = fromVol.applyDataScale(offsetSlice + ctrS, ctrT, floatBuffer[ctrS]);

										if (temp < doubleBuffer[ctrS]) {
											doubleBuffer[ctrS] = temp;
										}

										floatBuffer[ctrS] = (float)doubleBuffer[ctrS];
									}
								} else if (isSum) {
									for (int ctrS = 0; ctrS < sliceSize; ctrS++) {
										doubleBuffer[ctrS] = doubleBuffer[ctrS] + fromVol.applyDataScale(offsetSlice + ctrS, ctrT, floatBuffer[ctrS]);
										floatBuffer[ctrS] = (float)doubleBuffer[ctrS];
									}
								} else if (isStdev) {
									for (int ctrS = 0; ctrS < sliceSize; ctrS++) {
										double temp = fromVol.applyDataScale(offsetSlice + ctrS, ctrT, floatBuffer[ctrS]);
										doubleBuffer[ctrS] = doubleBuffer[ctrS] + temp;
										doubleBuffer2[ctrS] = doubleBuffer2[ctrS] + temp * temp;
										// Sample standard deviation from the two sums, sqrt((n·Σx²
										// − (Σx)²) / (n(n − 1))); values 1 and 3 give (2·10 − 16)
										// / 2 = 2, so the square root of 2.
										temp = Math.sqrt((groupBy * doubleBuffer2[ctrS] - (doubleBuffer[ctrS] * doubleBuffer[ctrS])) / (groupBy * (groupBy - 1)));
										floatBuffer[ctrS] = (float)temp;
									}
								}

								// Output timepoint of the group: with timeStart 2 and groupBy 3,
								// ctrT 4 writes index 0 and ctrT 7 writes index 1.
								int toIndex = ((ctrT - timeStart + 1) / groupBy) - 1;

								toWorkBuffer = toBuffers[toIndex].rewind().asFloatBuffer();
								toWorkBuffer.position(offsetSlice);
								toWorkBuffer.put(floatBuffer);
							} else {
								//inner timepoint of a group, accumulate
								if (isMean || isSum) {
									for (int ctrS = 0; ctrS < sliceSize; ctrS++) {
										doubleBuffer[ctrS] = doubleBuffer[ctrS] + fromVol.applyDataScale(offsetSlice + ctrS, ctrT, floatBuffer[ctrS]);
									}
								} else if (isMax) {
									for (int ctrS = 0; ctrS < sliceSize; ctrS++) {
										double temp = fromVol.applyDataScale(offsetSlice + ctrS, ctrT, floatBuffer[ctrS]);

										if (temp > doubleBuffer[ctrS]) {
											doubleBuffer[ctrS] = temp;
										}
									}
								} else if (isMin) {
									for (int ctrS = 0; ctrS < sliceSize; ctrS++) {
										double temp = fromVol.applyDataScale(offsetSlice + ctrS, ctrT, floatBuffer[ctrS]);

										if (temp < doubleBuffer[ctrS]) {
											doubleBuffer[ctrS] = temp;
										}
									}
								} else if (isStdev) {
									for (int ctrS = 0; ctrS < sliceSize; ctrS++) {
										double temp = fromVol.applyDataScale(offsetSlice + ctrS, ctrT, floatBuffer[ctrS]);
										doubleBuffer[ctrS] = doubleBuffer[ctrS] + temp;
										doubleBuffer2[ctrS] = doubleBuffer2[ctrS] + temp * temp;
									}
								}
							}

							if (pb != null) {
								// Progress moves by slice only, so it stays put while the
								// timepoints of one slice are read.
								pb.setValue(ctr);
							}
						}
					}

					if (pb != null) {
						pb.setValue(pb.getMax());
					}

					volume.notifyListenersVolumeChange(false);
					volume.setOperationInProgress(false);

					viewer.volumeOperationCompleted(true, false, message);
				} catch (Exception ex) {
					volume.setOperationInProgress(false);
					System.err.println("Error accessing work files!");
					System.err.println("Exception: " + ex.getMessage());
					if (AppLogger.isDebugEnabled()) {
						ex.printStackTrace(System.err);
					}

					//ensure closure
					if (pb != null) {
						pb.setValue(pb.getMax());
					}

					viewer.volumeOperationCompleted(false, false, message);
				}
			}
		});

		workThread.start();
	}
}
