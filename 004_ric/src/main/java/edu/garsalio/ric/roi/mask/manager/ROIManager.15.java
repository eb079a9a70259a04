package edu.garsalio.ric.roi.mask.manager;

import edu.garsalio.ric.mango.ProgressMeter;
import edu.garsalio.ric.roi.ColorManager;
import edu.garsalio.ric.roi.EquivalentSetManager;
import edu.garsalio.ric.roi.ROIMaskManager;
import edu.garsalio.ric.roi.mask.buffers.AbstractROIBuffer;
import edu.garsalio.ric.volume.Coordinate;
import edu.garsalio.ric.volume.ImageBounds;
import edu.garsalio.ric.volume.ImageData;
import edu.garsalio.ric.volume.LabelManager;
import edu.garsalio.ric.volume.VolumeData;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;

/**
 * Keeps one ROI mask buffer and two reusable slice-sized int arrays that the connected-component
 * scans below share. The scans are not reentrant.
 */
public class ROIManager implements ROIMaskManager, ColorManager, LabelManager {
	private ByteBuffer workBuffer;
	private AbstractROIBuffer roiBuffer;
	private final ROIUser user;
	private int currentROI;
	private int[] xyBuffer;
	private final int xDim;
	private final int yDim;
	private final int zDim;
	private final int[] axialBuffer;
	/**
	 * Bit mask per ROI index. A voxel belongs to ROI n when its mask value ANDed with MASKS[n] is
	 * nonzero.
	 */
	private static final long[] MASKS = AbstractROIBuffer.getMasks();

	/**
	 * First pass of a slice-by-slice connected-component labelling. It writes provisional labels
	 * for each z slice to storageBuffer and records in equivSetManager which labels touch. It
	 * returns the number of provisional labels. Label 0 always means background.
	 */
	private int findComponentMap(double min, boolean isNegative, IntBuffer storageBuffer,
			EquivalentSetManager equivSetManager, ImageData volData) {
		equivSetManager.addStartVal(0);

		int componentCtr = 0;

		int[] sliceUpper = xyBuffer;
		int[] slice = axialBuffer;

		// Clearing both arrays matters because they are reused across calls. Entries the scan
		// never visits stay 0, so they count as background in every stored slice.
		for (int ctr = 0; ctr < xyBuffer.length; ctr++) {
			slice[ctr] = 0;
			sliceUpper[ctr] = 0;
		}

		ProgressMeter pb = user.makeProgressMeter();
		pb.setDescription("Finding Clusters");
		pb.start(0, 0, zDim);

		// Connectivity is 6-neighbour. Only the already-scanned neighbours at -X, -Y and -Z (held
		// in sliceUpper) are consulted.
		for (int ctrZ = 0; ctrZ < (zDim - 1); ctrZ++) {
			pb.setValue(ctrZ);

			for (int ctrY = 0; ctrY < (yDim - 1); ctrY++) {
				int offsetROIY = xDim * ctrY;

				// This offset is negative when ctrY is 0, as is offsetROIMinusX when ctrX is 0.
				// Each is read only after its ctrX != 0 or ctrY != 0 test, and short-circuit
				// evaluation skips the read.
				int offsetROIYMinusY = xDim * (ctrY - 1);

				for (int ctrX = 0; ctrX < (xDim - 1); ctrX++) {
					int offsetROI = ctrX + offsetROIY;

					int offsetROIMinusX = ctrX - 1 + offsetROIY;

					int offsetROIMinusY = ctrX + offsetROIYMinusY;

					double current = volData.getValue(ctrX, ctrY, ctrZ);

					// A voxel is foreground when it passes the threshold on the side chosen by
					// isNegative. It must also be nonzero, so zero voxels are background even when
					// min is at or below 0.
					if ((((isNegative) && (current <= min)) || ((!isNegative) && (current >= min)))
							&& (current != 0)) {

						// The branches go from most to fewest labelled neighbours. The voxel takes
						// the -X label first, then -Y, then -Z. Every pair of differing neighbour
						// labels is recorded so the regions can be merged later.
						if ((ctrX != 0) && (slice[offsetROIMinusX] != 0) && (ctrY != 0)
								&& (slice[offsetROIMinusY] != 0) && (ctrZ != 0)
								&& (sliceUpper[offsetROI] != 0)) {

							slice[offsetROI] = slice[offsetROIMinusX];
							equivSetManager.count(slice[offsetROI]);

							if (slice[offsetROIMinusX] != slice[offsetROIMinusY]) {
								equivSetManager.addPair(slice[offsetROIMinusX],
										slice[offsetROIMinusY]);
							}

							if (slice[offsetROIMinusX] != sliceUpper[offsetROI]) {
								equivSetManager.addPair(slice[offsetROIMinusX],
										sliceUpper[offsetROI]);
							}

							if (slice[offsetROIMinusY] != sliceUpper[offsetROI]) {
								equivSetManager.addPair(slice[offsetROIMinusY],
										sliceUpper[offsetROI]);
							}
						} else if ((ctrX != 0) && (slice[offsetROIMinusX] != 0) && (ctrY != 0)
								&& (slice[offsetROIMinusY] != 0)) {
							slice[offsetROI] = slice[offsetROIMinusX];
							equivSetManager.count(slice[offsetROI]);

							if (slice[offsetROIMinusX] != slice[offsetROIMinusY])
								equivSetManager.addPair(slice[offsetROIMinusX],
										slice[offsetROIMinusY]);

						} else if ((ctrX != 0) && (slice[offsetROIMinusX] != 0) && (ctrZ != 0)
								&& (sliceUpper[offsetROI] != 0)) {
							slice[offsetROI] = slice[offsetROIMinusX];
							equivSetManager.count(slice[offsetROI]);

							if (slice[offsetROIMinusX] != sliceUpper[offsetROI])
								equivSetManager.addPair(slice[offsetROIMinusX],
										sliceUpper[offsetROI]);
						} else if ((ctrY != 0) && (slice[offsetROIMinusY] != 0) && (ctrZ != 0)
								&& (sliceUpper[offsetROI] != 0)) {

							slice[offsetROI] = slice[offsetROIMinusY];
							equivSetManager.count(slice[offsetROI]);

							if (slice[offsetROIMinusY] != sliceUpper[offsetROI]) {
								equivSetManager.addPair(slice[offsetROIMinusY],
										sliceUpper[offsetROI]);
							}
						} else if ((ctrX != 0) && (slice[offsetROIMinusX] != 0)) {
							slice[offsetROI] = slice[offsetROIMinusX];
							equivSetManager.count(slice[offsetROI]);
						} else if ((ctrY != 0) && (slice[offsetROIMinusY] != 0)) {
							slice[offsetROI] = slice[offsetROIMinusY];
							equivSetManager.count(slice[offsetROI]);
						} else if ((ctrZ != 0) && (sliceUpper[offsetROI] != 0)) {
							slice[offsetROI] = sliceUpper[offsetROI];
							equivSetManager.count(slice[offsetROI]);
						} else {
							// No labelled neighbour, so a new label is started. The self-pair
							// registers it even if it never joins another label.
							equivSetManager.incrementSetMap();
							componentCtr++;
							slice[offsetROI] = componentCtr;
							equivSetManager.count(slice[offsetROI]);
							equivSetManager.addPair(componentCtr, componentCtr);
						}

					} else
						slice[offsetROI] = 0;
				}

			}

			// Relative put, so the slice for ctrZ lands at offset ctrZ * slice.length. The seed
			// lookups below assume slice.length equals xDim * yDim.
			storageBuffer.put(slice, 0, slice.length);

			// After the swap, sliceUpper holds the labels of the slice just stored. The old upper
			// array becomes the next slice to overwrite.
			int[] temp = sliceUpper;
			sliceUpper = slice;
			slice = temp;
		}

		// Forces the meter to completion, because the loop stops setting values before zDim.
		pb.setValue(pb.getMax());
		return componentCtr;
	}

	/**
	 * Labels the voxels that carry the current ROI's bit, then collects the provisional labels in
	 * the component at coor. The result is indexed by label, with index 0 for background.
	 */
	private boolean[] findSetOfConnectedLabels3D(Coordinate coor, ProgressMeter pb) {
		// The view starts at workBuffer's current position with its own position at 0. The puts
		// below therefore always start at the view's beginning.
		IntBuffer storageBuffer = workBuffer.asIntBuffer();

		EquivalentSetManager equivSetManager = new EquivalentSetManager(true);
		equivSetManager.addStartVal(0);

		int componentCtr = 0;

		int[] sliceUpper = xyBuffer;
		int[] slice = axialBuffer;

		for (int ctr = 0; ctr < xyBuffer.length; ctr++) {
			slice[ctr] = 0;
			sliceUpper[ctr] = 0;
		}

		pb.start(0, 0, zDim);

		for (int ctrZ = 0; ctrZ < (zDim - 1); ctrZ++) {
			int offsetROIZ = xDim * yDim * ctrZ;

			pb.setValue(ctrZ);

			for (int ctrY = 0; ctrY < (yDim - 1); ctrY++) {
				int offsetROIY = xDim * ctrY;
				int offsetROIYMinusY = xDim * (ctrY - 1);

				for (int ctrX = 0; ctrX < (xDim - 1); ctrX++) {
					int offsetROI = ctrX + offsetROIY;
					int offsetROIMinusX = ctrX - 1 + offsetROIY;
					int offsetROIMinusY = ctrX + offsetROIYMinusY;

					if ((roiBuffer.getCurrent(offsetROI + offsetROIZ) & MASKS[currentROI]) != 0) {
						if ((ctrX != 0) && (slice[offsetROIMinusX] != 0) && (ctrY != 0)
								&& (slice[offsetROIMinusY] != 0) && (ctrZ != 0)
								&& (sliceUpper[offsetROI] != 0)) {

							slice[offsetROI] = slice[offsetROIMinusX];

							if (slice[offsetROIMinusX] != slice[offsetROIMinusY]) {
								equivSetManager.addPair(slice[offsetROIMinusX],
										slice[offsetROIMinusY]);
							}

							if (slice[offsetROIMinusX] != sliceUpper[offsetROI]) {
								equivSetManager.addPair(slice[offsetROIMinusX],
										sliceUpper[offsetROI]);
							}

							if (slice[offsetROIMinusY] != sliceUpper[offsetROI]) {
								equivSetManager.addPair(slice[offsetROIMinusY],
										sliceUpper[offsetROI]);
							}
						} else if ((ctrX != 0) && (slice[offsetROIMinusX] != 0) && (ctrY != 0)
								&& (slice[offsetROIMinusY] != 0)) {

							slice[offsetROI] = slice[offsetROIMinusX];

							if (slice[offsetROIMinusX] != slice[offsetROIMinusY])
								equivSetManager.addPair(slice[offsetROIMinusX],
										slice[offsetROIMinusY]);

						} else if ((ctrX != 0) && (slice[offsetROIMinusX] != 0) && (ctrZ != 0)
								&& (sliceUpper[offsetROI] != 0)) {

							slice[offsetROI] = slice[offsetROIMinusX];

							if (slice[offsetROIMinusX] != sliceUpper[offsetROI])
								equivSetManager.addPair(slice[offsetROIMinusX],
										sliceUpper[offsetROI]);

						} else if ((ctrY != 0) && (slice[offsetROIMinusY] != 0) && (ctrZ != 0)
								&& (sliceUpper[offsetROI] != 0)) {

							slice[offsetROI] = slice[offsetROIMinusY];

							if (slice[offsetROIMinusY] != sliceUpper[offsetROI]) {
								equivSetManager.addPair(slice[offsetROIMinusY],
										sliceUpper[offsetROI]);
							}
						} else if ((ctrX != 0) && (slice[offsetROIMinusX] != 0)) {
							slice[offsetROI] = slice[offsetROIMinusX];
						} else if ((ctrY != 0) && (slice[offsetROIMinusY] != 0)) {
							slice[offsetROI] = slice[offsetROIMinusY];
						} else if ((ctrZ != 0) && (sliceUpper[offsetROI] != 0)) {
							slice[offsetROI] = sliceUpper[offsetROI];
						} else {
							equivSetManager.incrementSetMap();
							componentCtr++;
							slice[offsetROI] = componentCtr;
							equivSetManager.addPair(slice[offsetROI], slice[offsetROI]);
						}
					} else
						slice[offsetROI] = 0;
				}
			}

			storageBuffer.put(slice, 0, slice.length);

			int[] temp = sliceUpper;
			sliceUpper = slice;
			slice = temp;
		}

		// Absolute get, unaffected by the position the puts advanced. Example: with xDim 4 and
		// yDim 3, voxel (1, 2, 1) is at 1 + 8 + 12 = 21.
		int seed = storageBuffer.get(coor.xInt + (coor.yInt * xDim) + (coor.zInt * xDim * yDim));
		// Labels run from 1 to componentCtr, so the array needs componentCtr + 1 slots.
		boolean[] contains = new boolean[componentCtr + 1];
		findConnectedLabels(contains, equivSetManager, seed);
		return contains;
	}

	/**
	 * Labels the voxels outside the value window, plus those outside withinMask when within is
	 * set. Label 1 is reserved for the region touching the edges of bounds. The returned array
	 * marks the labels found joined to label 1. foundData[0] is set if any voxel lies inside the
	 * window.
	 */
	private boolean[] findSetOfConnectedLabelsShrinkWrap3D(double thresholdMinVal,
			double thresholdMaxVal, ImageBounds bounds, ProgressMeter pb, boolean excludeZero,
			boolean[] foundData, boolean isDynamicThreshold, boolean within, long withinMask) {

		VolumeData volData = new VolumeData(user);

		double thresholdMin = thresholdMinVal;
		double thresholdMax = thresholdMaxVal;

		double thresholdMinPercentMax = thresholdMin;
		double thresholdMaxPercentMax = thresholdMax;

		// With a dynamic threshold, the two limits are percentages of the volume maximum at minT.
		// Example: a maximum of 2000 with limits 10 and 90 gives 200 and 1800.
		if (isDynamicThreshold) {
			volData.findVolumeRange(bounds.getMinT());

			thresholdMin = volData.getMax() * (thresholdMinPercentMax / 100);
			thresholdMax = volData.getMax() * (thresholdMaxPercentMax / 100);
		}

		EquivalentSetManager equivSetManager = new EquivalentSetManager(false);
		equivSetManager.addStartVal(1);

		// This starts at 1 because label 1 is the border, so new labels begin at 2.
		int componentCtr = 1;

		int xMin = bounds.getMinX();
		int xMax = bounds.getMaxX();

		int yMin = bounds.getMinY();
		int yMax = bounds.getMaxY();

		int zMin = bounds.getMinZ();
		int zMax = bounds.getMaxZ();

		IntBuffer storageBuffer = workBuffer.asIntBuffer();

		int[] sliceUpper = xyBuffer;
		int[] slice = axialBuffer;
		for (int ctr = 0; ctr < xyBuffer.length; ctr++) {
			slice[ctr] = 0;
			sliceUpper[ctr] = 0;
		}

		if (pb != null) {
			pb.start(0, 0, zDim);
		}

		for (int ctrZ = 0; ctrZ < (zDim - 1); ctrZ++) {
			if (pb != null) {
				pb.setValue(ctrZ);
			}

			for (int ctrY = 0; ctrY < (yDim - 1); ctrY++) {
				int offsetROIY = xDim * ctrY;
				int offsetROIYMinusY = xDim * (ctrY - 1);

				for (int ctrX = 0; ctrX < (xDim - 1); ctrX++) {
					int offsetROI = ctrX + offsetROIY;
					int offsetROIMinusX = ctrX - 1 + offsetROIY;
					int offsetROIMinusY = ctrX + offsetROIYMinusY;

					double current = volData.getValue(ctrX, ctrY, ctrZ, bounds.getMinT());
					boolean outside = current < thresholdMin || current > thresholdMax
							|| (excludeZero && (current == 0));

					// The voxel counts as outside unless its mask value shares at least one bit
					// with withinMask.
					if (within) {
						long currentROI = getMaskValue(ctrX, ctrY, ctrZ, bounds.getMinT());
						outside |= (currentROI & withinMask) == 0L;
					}

					if (outside) {
						// Outside voxels on the min faces of bounds, or beyond the box, get the
						// border label directly with no pair. Neighbours scanned after them
						// inherit label 1 through the normal rules.
						if ((ctrX > xMin) && (ctrY > yMin) && (ctrZ > zMin) && (ctrX <= xMax)
								&& (ctrY <= yMax) && (ctrZ <= zMax)) {
							// Voxels on a max face are forced to label 1. They link only the one
							// neighbour named in their branch, and only when that neighbour is
							// labelled.
							if (ctrX == xMax) {
								slice[offsetROI] = 1;

								if ((slice[offsetROIMinusX] != slice[offsetROI])
										&& (slice[offsetROIMinusX] != 0)) {
									equivSetManager.addPair(slice[offsetROIMinusX],
											slice[offsetROI]);
								}
							} else if (ctrY == yMax) {
								slice[offsetROI] = 1;
								if ((slice[offsetROIMinusY] != slice[offsetROI])
										&& (slice[offsetROIMinusY] != 0)) {
									equivSetManager.addPair(slice[offsetROIMinusY],
											slice[offsetROI]);
								}

							} else if (ctrZ == zMax) {
								slice[offsetROI] = 1;
								if ((sliceUpper[offsetROI] != slice[offsetROI])
										&& (sliceUpper[offsetROI] != 0)) {
									equivSetManager.addPair(sliceUpper[offsetROI],
											slice[offsetROI]);
								}

							} else {
								if ((ctrX != 0) && (slice[offsetROIMinusX] != 0) && (ctrY != 0)
										&& (slice[offsetROIMinusY] != 0) && (ctrZ != 0)
										&& (sliceUpper[offsetROI] != 0)) {

									slice[offsetROI] = slice[offsetROIMinusX];

									if (slice[offsetROIMinusX] != slice[offsetROIMinusY]) {
										equivSetManager.addPair(slice[offsetROIMinusX],
												slice[offsetROIMinusY]);
									}

									if (slice[offsetROIMinusX] != sliceUpper[offsetROI]) {
										equivSetManager.addPair(slice[offsetROIMinusX],
												sliceUpper[offsetROI]);
									}

									if (slice[offsetROIMinusY] != sliceUpper[offsetROI]) {
										equivSetManager.addPair(slice[offsetROIMinusY],
												sliceUpper[offsetROI]);
									}
								} else if ((ctrX != 0) && (slice[offsetROIMinusX] != 0)
										&& (ctrY != 0) && (slice[offsetROIMinusY] != 0)) {
									slice[offsetROI] = slice[offsetROIMinusX];

									if (slice[offsetROIMinusX] != slice[offsetROIMinusY]) {
										equivSetManager.addPair(slice[offsetROIMinusX],
												slice[offsetROIMinusY]);
									}

								} else if ((ctrX != 0) && (slice[offsetROIMinusX] != 0)
										&& (ctrZ != 0) && (sliceUpper[offsetROI] != 0)) {
									slice[offsetROI] = slice[offsetROIMinusX];

									if (slice[offsetROIMinusX] != sliceUpper[offsetROI]) {
										equivSetManager.addPair(slice[offsetROIMinusX],
												sliceUpper[offsetROI]);
									}

								} else if ((ctrY != 0) && (slice[offsetROIMinusY] != 0)
										&& (ctrZ != 0) && (sliceUpper[offsetROI] != 0)) {
									slice[offsetROI] = slice[offsetROIMinusY];
									if (slice[offsetROIMinusY] != sliceUpper[offsetROI]) {
										equivSetManager.addPair(slice[offsetROIMinusY],
												sliceUpper[offsetROI]);
									}
								} else if ((ctrX != 0) && (slice[offsetROIMinusX] != 0)) {
									slice[offsetROI] = slice[offsetROIMinusX];
								} else if ((ctrY != 0) && (slice[offsetROIMinusY] != 0)) {
									slice[offsetROI] = slice[offsetROIMinusY];
								} else if ((ctrZ != 0) && (sliceUpper[offsetROI] != 0)) {
									slice[offsetROI] = sliceUpper[offsetROI];
								} else {
									equivSetManager.incrementSetMap();
									componentCtr++;

									slice[offsetROI] = componentCtr;
								}
							}
						} else
							slice[offsetROI] = 1;
					} else {
						// Voxels inside the window are background for this labelling.
						slice[offsetROI] = 0;
						foundData[0] = true;
					}

				}
			}
			storageBuffer.put(slice, 0, slice.length);

			int[] temp = sliceUpper;
			sliceUpper = slice;
			slice = temp;
		}
		// Components not joined to label 1 are outside voxels enclosed by in-window voxels.
		boolean[] contains = new boolean[componentCtr + 1];
		findConnectedLabels(contains, equivSetManager, 1);
		return contains;
	}

	/**
	 * Labels the voxels matching the seed's value and collects the provisional labels in the
	 * seed's component. With isSmart the match is the inclusive range [min, max]. Otherwise it is
	 * exact equality with the value at coor.
	 */
	private boolean[] findSetOfConnectedValues3D(Coordinate coor, boolean isSmart, double min,
			double max, ProgressMeter pb) {
		VolumeData volData = new VolumeData(user);

		IntBuffer storageBuffer = workBuffer.asIntBuffer();

		// The seed value is read once before the scan, so every voxel is compared against the same
		// number.
		double coorValue = volData.getValue(coor.xInt, coor.yInt, coor.zInt);

		EquivalentSetManager equivSetManager = new EquivalentSetManager(false);
		equivSetManager.addStartVal(0);

		int componentCtr = 0;

		int[] sliceUpper = xyBuffer;
		int[] slice = axialBuffer;

		for (int ctr = 0; ctr < xyBuffer.length; ctr++) {
			slice[ctr] = 0;
			sliceUpper[ctr] = 0;
		}

		pb.start(0, 0, zDim);

		for (int ctrZ = 0; ctrZ < (zDim - 1); ctrZ++) {
			pb.setValue(ctrZ);

			for (int ctrY = 0; ctrY < (yDim - 1); ctrY++) {
				int offsetROIY = xDim * ctrY;
				int offsetROIYMinusY = xDim * (ctrY - 1);

				for (int ctrX = 0; ctrX < (xDim - 1); ctrX++) {
					int offsetROI = ctrX + offsetROIY;

					int offsetROIMinusX = ctrX - 1 + offsetROIY;

					int offsetROIMinusY = ctrX + offsetROIYMinusY;

					double current = volData.getValue(ctrX, ctrY, ctrZ);

					if ((!isSmart && (current == coorValue))
							|| (isSmart && (current >= min) && (current <= max))) {

						if ((ctrX != 0) && (slice[offsetROIMinusX] != 0) && (ctrY != 0)
								&& (slice[offsetROIMinusY] != 0) && (ctrZ != 0)
								&& (sliceUpper[offsetROI] != 0)) {

							slice[offsetROI] = slice[offsetROIMinusX];
							equivSetManager.count(slice[offsetROI]);

							if (slice[offsetROIMinusX] != slice[offsetROIMinusY]) {
								equivSetManager.addPair(slice[offsetROIMinusX],
										slice[offsetROIMinusY]);
							}

							if (slice[offsetROIMinusX] != sliceUpper[offsetROI]) {
								equivSetManager.addPair(slice[offsetROIMinusX],
										sliceUpper[offsetROI]);
							}

							if (slice[offsetROIMinusY] != sliceUpper[offsetROI]) {
								equivSetManager.addPair(slice[offsetROIMinusY],
										sliceUpper[offsetROI]);
							}
						} else if ((ctrX != 0) && (slice[offsetROIMinusX] != 0) && (ctrY != 0)
								&& (slice[offsetROIMinusY] != 0)) {
							slice[offsetROI] = slice[offsetROIMinusX];
							equivSetManager.count(slice[offsetROI]);
							if (slice[offsetROIMinusX] != slice[offsetROIMinusY]) {
								equivSetManager.addPair(slice[offsetROIMinusX],
										slice[offsetROIMinusY]);
							}
						} else if ((ctrX != 0) && (slice[offsetROIMinusX] != 0) && (ctrZ != 0)
								&& (sliceUpper[offsetROI] != 0)) {

							slice[offsetROI] = slice[offsetROIMinusX];
							equivSetManager.count(slice[offsetROI]);

							if (slice[offsetROIMinusX] != sliceUpper[offsetROI]) {

								equivSetManager.addPair(slice[offsetROIMinusX],
										sliceUpper[offsetROI]);
							}

						} else if ((ctrY != 0) && (slice[offsetROIMinusY] != 0) && (ctrZ != 0)
								&& (sliceUpper[offsetROI] != 0)) {
							slice[offsetROI] = slice[offsetROIMinusY];
							equivSetManager.count(slice[offsetROI]);

							if (slice[offsetROIMinusY] != sliceUpper[offsetROI]) {

								equivSetManager.addPair(slice[offsetROIMinusY],
										sliceUpper[offsetROI]);
							}

						} else if ((ctrX != 0) && (slice[offsetROIMinusX] != 0)) {
							slice[offsetROI] = slice[offsetROIMinusX];
							equivSetManager.count(slice[offsetROI]);

						} else if ((ctrY != 0) && (slice[offsetROIMinusY] != 0)) {

							slice[offsetROI] = slice[offsetROIMinusY];
							equivSetManager.count(slice[offsetROI]);

						} else if ((ctrZ != 0) && (sliceUpper[offsetROI] != 0)) {
							slice[offsetROI] = sliceUpper[offsetROI];
							equivSetManager.count(slice[offsetROI]);
						} else {
							equivSetManager.incrementSetMap();
							componentCtr++;
							slice[offsetROI] = componentCtr;
							equivSetManager.count(slice[offsetROI]);
							equivSetManager.addPair(componentCtr, componentCtr);
						}
					} else
						slice[offsetROI] = 0;
				}

			}

			storageBuffer.put(slice, 0, slice.length);

			int[] temp = sliceUpper;
			sliceUpper = slice;
			slice = temp;

		}

		// If coor does not satisfy the match, its stored label is 0, the background.
		int seed = storageBuffer.get(coor.xInt + (coor.yInt * xDim) + (coor.zInt * xDim * yDim));
		boolean[] contains = new boolean[componentCtr + 1];
		findConnectedLabels(contains, equivSetManager, seed);
		return contains;
	}
}
