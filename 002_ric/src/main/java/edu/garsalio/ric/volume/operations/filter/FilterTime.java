/*
 * Applies a one-dimensional convolution along the time axis to every voxel of a multi-timepoint
 * volume. The kernel is either given directly or built by evaluating a formula at integer time
 * offsets. filter reads each voxel's series from the per-timepoint work buffers supplied by
 * FilterBuffer, convolves it, and writes the results back into those same buffers. normalize,
 * getSize and the string and array accessors all read the single kernel field, so a constructor
 * must set it before any of them runs.
 */
package edu.garsalio.ric.volume.operations.filter;

import edu.garsalio.ric.mango.ProgressMeter;
import edu.garsalio.ric.volume.operations.calculation.ImageOperationTreeNode;

import java.nio.FloatBuffer;

/**
 * 4-Dimensional (temporal) filter type.
 */
public class FilterTime extends AbstractFilter implements Cloneable, Comparable<Object> {
	/** String formula for the filter. */
	private String formula;

	/** The filter kernel. */
	private float[] kernel;

	/** String to prepend to names of 4D filters when represented as strings. */
	public static final String TYPE_STRING = "TIME";

	/** Number of dimensions. */
	public static final int NUM_DIMENSIONS = 1;

	/**
	 * Instantiates a new temporal filter.
	 *
	 * @param aName
	 *            Name
	 * @param aKernel
	 *            The filter kernel
	 * @param norm
	 *            Whether the filter sums to one or zero
	 */
	protected FilterTime(String aName, float[] aKernel, boolean norm) {
		super(aName, norm);

		kernel = aKernel;
	}

	/**
	 * Instantiates a new temporal filter.
	 *
	 * @param aName
	 *            Name
	 * @param aFormula
	 *            The formula
	 * @param size
	 *            Size of the filter
	 * @param norm
	 *            Whether the filter sums to one or zero
	 */
	protected FilterTime(String aName, String aFormula, int size, boolean norm) {
		super(aName, norm);

		formula = aFormula;
		makeValues(size);
	}

	@Override
	public void filter(FilterBuffer filterBuffer) {
		// Holds one voxel's full series so that every output is computed from unfiltered inputs;
		// writing straight into the work buffers would feed already filtered values into the sums
		// for later timepoints.
		float[] timeBuffer = new float[timepoints];
		float temp = 0;

		int volSize = cols * rows * slices;
		int offset = 0, offsetSlices = 0, offsetVol = 0, offsetRows = 0;
		int timePos = 0;

		// The kernel is centred on the current timepoint: with length 5, halfLength is 2 and
		// offsets -2..2 map to kernel indices 0..4.
		int halfLength = kernel.length / 2;

		ProgressMeter pb = volumeManager.makeProgressMeter();
		pb.setDescription("Filtering Image");

		try {
			pb.start(0, 0, volSize, true);

			pb.setDescription("Filtering Across Time");

			for (int ctrSlices = 0; ctrSlices < slices; ctrSlices++) {
				offsetSlices = cols * rows * ctrSlices;

				for (int ctrRows = 0; ctrRows < rows; ctrRows++) {
					offsetRows = cols * ctrRows;

					for (int ctrCols = 0; ctrCols < cols; ctrCols++) {
						offsetVol = offsetSlices + offsetRows + ctrCols;

						for (int ctrT = 0; ctrT < timepoints; ctrT++) {
							FloatBuffer workBuffer = filterBuffer.getWorkBuffer(ctrT, timepoints);

							offset = offsetVol;

							timeBuffer[ctrT] = workBuffer.get(offset);
						}

						for (int ctrT = 0; ctrT < timepoints; ctrT++) {
							FloatBuffer workBuffer = filterBuffer.getWorkBuffer(ctrT, timepoints);

							offset = offsetVol;

							temp = 0;

							for (int ctrK = -halfLength; ctrK <= halfLength; ctrK++) {
								timePos = ctrT + ctrK;

								// Offsets before the first or after the last timepoint are skipped
								// rather than padded, so near either end only the in-range part of
								// the kernel contributes.
								if (timePos >= 0 && timePos < timepoints) {
									temp += getWeight(ctrT, timepoints, kernel, ctrK + halfLength) * timeBuffer[ctrT + ctrK];
								}
							}

							// The absolute put leaves the buffer position untouched, so the next
							// voxel's reads are unaffected.
							workBuffer.put(offset, temp);
						}

						// Progress counts voxels, so here it reaches at most volSize - 1; the
						// finally block sets it to the maximum even if an exception escapes.
						pb.setValue(offsetVol);
					}
				}
			}
		} finally {
			pb.setValue(pb.getMax());
		}
	}

	@Override
	public Object getFullFilterArray() {
		float[] array = null;

		// Returns a copy, so callers changing the result do not alter the kernel.
		int size = kernel.length;

		array = new float[size];

		for (int ctr = 0; ctr < size; ctr++) {
			array[ctr] = kernel[ctr];
		}

		return array;
	}

	@Override
	public int getNumDimensions() {
		return NUM_DIMENSIONS;
	}

	@Override
	public int getSize() {
		return kernel.length;
	}

	@Override
	public String getStringFormattedFilter() {
		StringBuffer sb = new StringBuffer();

		String string = null;

		// A formula takes precedence over the kernel values; with neither set, null is returned.
		if (formula != null) {
			sb.append("(" + formula + ")");
			string = sb.toString();
		} else if (kernel != null) {
			int size = kernel.length;

			for (int ctr = 0; ctr < size; ctr++) {
				sb.append(FORMATTER.format(kernel[ctr]));
				sb.append(' ');
			}

			string = "(" + sb.toString().trim() + ")";
		}

		return string;
	}

	@Override
	public int getType() {
		return 1;
	}

	@Override
	public String getTypeAsString() {
		return TYPE_STRING;
	}

	@Override
	public boolean isFormula() {
		return (formula != null);
	}

	@Override
	public boolean isSeparable() {
		return false;
	}

	@Override
	public void normalize() {
		double sum = 0;
		int size = kernel.length;

		for (int ctr = 0; ctr < size; ctr++) {
			sum += kernel[ctr];
		}

		// A kernel summing to zero is left unscaled; otherwise, for example, {1, 2, 1} sums to 4
		// and becomes {0.25, 0.5, 0.25}.
		if (sum != 0) {
			for (int ctr = 0; ctr < size; ctr++) {
				kernel[ctr] = (float) (kernel[ctr] / sum);
			}
		}
	}

	/**
	 * Evaluate the formula.
	 *
	 * @param size
	 *            Size of the filter
	 */
	private void makeValues(int size) {
		int halfSize = size / 2;
		// Forces an odd length so the kernel has a centre: a size of 4 gives halfSize 2 and a
		// kernel of 5 entries.
		size = 2 * halfSize + 1;
		StringBuffer operationString = new StringBuffer(formula);

		double[] parsedValues = ImageOperationTreeNode.makeReplacements(operationString);

		ImageOperationTreeNode startNode;
		startNode = ImageOperationTreeNode.makeOperationTree(operationString.toString(), parsedValues, null, null);

		kernel = new float[size];

		for (int ctr = -halfSize; ctr <= halfSize; ctr++) {
			// The formula is evaluated with the time offset as the fourth argument and the other
			// three set to zero.
			kernel[ctr + halfSize] = (float) startNode.getLookupTableResultAtIndex(0, 0, 0, ctr);
		}
	}
}
