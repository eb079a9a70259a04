package edu.garsalio.ric.volume.operations.filter;

import edu.garsalio.ric.mango.ProgressMeter;
import edu.garsalio.ric.volume.operations.calculation.ImageOperationTreeNode;

import java.nio.FloatBuffer;

/**
 * 2-Dimensional filter type.
 */
public class FilterSlice extends AbstractFilter implements Cloneable, Comparable<Object> {
	/** String formulas for the separable filter (row, column). */
	private String formula1, formula2;

	/** String formula for the filter. */
	private String formula;

	/** 1D kernel for the column filter. */
	private float[] kernelCol;

	/** 1D kernel for the row filter. */
	private float[] kernelRow;

	/** 2D kernel filter (if more complicated than the product of two 1D filters). */
	private float[][] kernel2D;

	/** String to prepend to names of slice filters when represented as strings. */
	public static final String TYPE_STRING = "SLICE";

	/** Number of dimensions. */
	public static final int NUM_DIMENSIONS = 2;

	/**
	 * Instantiates a new slice filter using separable 1D kernels.
	 *
	 * @param aName
	 *            The name
	 * @param kernel1
	 *            The row kernel
	 * @param kernel2
	 *            The column kernel
	 * @param norm
	 *            Whether to normalize the kernel
	 */
	protected FilterSlice(String aName, float[] kernel1, float[] kernel2, boolean norm) {
		super(aName, norm);

		this.kernelRow = kernel1;
		this.kernelCol = kernel2;
	}

	/**
	 * Instantiates a new slice filter using a non-separable 2D kernel.
	 *
	 * @param aName
	 *            The name
	 * @param kernel
	 *            The matrix
	 * @param norm
	 *            Whether to normalize the kernel
	 */
	protected FilterSlice(String aName, float[][] kernel, boolean norm) {
		super(aName, norm);

		this.kernel2D = kernel;
	}

	/**
	 * Instantiates a new slice filter using a 2D formula.
	 *
	 * @param aName
	 *            The name
	 * @param aFormula
	 *            The formula
	 * @param size
	 *            Size of the filter
	 * @param norm
	 *            Whether to normalize the kernel
	 */
	protected FilterSlice(String aName, String aFormula, int size, boolean norm) {
		super(aName, norm);

		formula = aFormula;
		makeValues(size);
	}

	/**
	 * Instantiates a new slice filter using 1D formulas.
	 *
	 * @param aName
	 *            The name
	 * @param aFormula1
	 *            The row formula
	 * @param aFormula2
	 *            The column formula
	 * @param size
	 *            Size of the filter
	 * @param norm
	 *            Whether to normalize the kernel
	 */
	protected FilterSlice(String aName, String aFormula1, String aFormula2, int size, boolean norm) {
		super(aName, norm);

		formula1 = aFormula1;
		formula2 = aFormula2;
		makeValues(size);
	}

	/**
	 * Filters every slice of every timepoint in place in the work buffers, one 2D slice at a time.
	 * Neighbouring slices never mix.
	 */
	@Override
	public void filter(FilterBuffer filterBuffer) {
		float[] first = filterBuffer.bufferFirst, second = filterBuffer.bufferSecond;
		int sliceSize = filterBuffer.sliceSize;
		int offset = 0;

		// The intercept is the value given to neighbours beyond the slice edge, so border pixels
		// are weighted against it.
		float minimum = (float) filterBuffer.getIntercept();

		ProgressMeter pb = volumeManager.makeProgressMeter();
		pb.setDescription("Filtering Image");

		try {
			pb.start(0, 0, slices * timepoints, true);

			pb.setDescription("Filtering Slices");

			for (int ctrT = 0; ctrT < timepoints; ctrT++) {
				FloatBuffer workBuffer = filterBuffer.getWorkBuffer(ctrT, timepoints);

				for (int ctr = 0; ctr < slices; ctr++) {
					// Each timepoint's work buffer holds its slices back to back, so slice ctr
					// starts at ctr * sliceSize. get(first) reads first.length values from there.
					offset = ctr * sliceSize;

					workBuffer.position(offset);
					workBuffer.get(first);

					// The result is first or second itself, not a new array, so it must be written
					// back before the next slice is read into first.
					float[] filteredData = filterSlice(first, second, minimum);

					// The get above advanced the position, so it is reset before the filtered
					// slice is written over the same values.
					workBuffer.position(offset);
					workBuffer.put(filteredData);

					pb.setValue((ctrT * slices) + ctr);
				}
			}
		} finally {
			// Runs even when filtering throws, so the meter always ends at its maximum.
			pb.setValue(pb.getMax());
		}
	}

	public float[] getColFilterArray() {
		float[] array = null;

		if (kernelCol != null) {
			array = new float[kernelCol.length];
			for (int ctr = 0; ctr < array.length; ctr++) {
				array[ctr] = kernelCol[ctr];
			}
		}

		return array;
	}

	/**
	 * Returns a copy, so callers may change it without touching the kernels.
	 */
	@Override
	public Object getFullFilterArray() {
		float[][] array = null;

		if (kernel2D != null) {
			int size = kernel2D.length;

			array = new float[size][size];

			for (int ctrRow = 0; ctrRow < size; ctrRow++) {
				for (int ctrCol = 0; ctrCol < size; ctrCol++) {
					array[ctrRow][ctrCol] = kernel2D[ctrRow][ctrCol];
				}
			}
		} else {
			int size = kernelRow.length;

			array = new float[size][size];

			for (int ctrRow = 0; ctrRow < size; ctrRow++) {
				for (int ctrCol = 0; ctrCol < size; ctrCol++) {
					// For separable filters the matrix is the outer product of column weight for
					// the row and row weight for the column. Row (1 2 1) and column (1 0 -1) give
					// rows (1 2 1), (0 0 0), (-1 -2 -1). kernelCol must have at least
					// kernelRow.length entries.
					array[ctrRow][ctrCol] = kernelRow[ctrCol] * kernelCol[ctrRow];
				}
			}
		}

		return array;
	}

	@Override
	public int getNumDimensions() {
		return NUM_DIMENSIONS;
	}

	public float[] getRowFilterArray() {
		float[] array = null;

		if (kernelRow != null) {
			array = new float[kernelRow.length];
			for (int ctr = 0; ctr < array.length; ctr++) {
				array[ctr] = kernelRow[ctr];
			}
		}

		return array;
	}

	@Override
	public int getSize() {
		int size = 0;

		if (kernel2D != null) {
			size = kernel2D.length;
		} else {
			// Separable filters report the row kernel length, and the column kernel is taken to
			// match.
			size = kernelRow.length;
		}

		return size;
	}

	@Override
	public String getStringFormattedFilter() {
		StringBuffer sb = new StringBuffer();

		String string = null;

		if (formula != null) {
			sb.append("(" + formula + ")");
			string = sb.toString();
		} else if (formula1 != null && formula2 != null) {
			// Row formula first, then column, separated by a bar. The kernel case below uses the
			// same order.
			sb.append("(" + formula1 + ") | (" + formula2 + ")");
			string = sb.toString();
		} else if (kernel2D != null) {
			int size = kernel2D.length;

			for (int ctrRow = 0; ctrRow < size; ctrRow++) {
				for (int ctrCol = 0; ctrCol < size; ctrCol++) {
					// The matrix is written row by row as one flat list with no row separator, so
					// a 3x3 kernel gives nine numbers.
					sb.append(FORMATTER.format(kernel2D[ctrRow][ctrCol]) + " ");
				}
			}

			string = sb.toString().trim();
			string = "(" + string + ")";
		} else {
			int size = kernelRow.length;
			StringBuffer sbStringRow = new StringBuffer(), sbStringCol = new StringBuffer();

			for (int ctr = 0; ctr < size; ctr++) {
				sbStringRow.append(FORMATTER.format(kernelRow[ctr]));
				sbStringRow.append(' ');
			}

			String stringRow = "(" + sbStringRow.toString().trim() + ")";

			for (int ctr = 0; ctr < size; ctr++) {
				sbStringCol.append(FORMATTER.format(kernelCol[ctr]));
				sbStringCol.append(' ');
			}

			String stringCol = "(" + sbStringCol.toString().trim() + ")";

			string = stringRow + " | " + stringCol;
		}

		return string;
	}

	@Override
	public int getType() {
		return 2;
	}

	@Override
	public String getTypeAsString() {
		return TYPE_STRING;
	}

	@Override
	public boolean isFormula() {
		return (formula != null) || (formula1 != null || formula2 != null);
	}

	@Override
	public boolean isSeparable() {
		return (kernel2D == null);
	}

	@Override
	public void normalize() {
		double sum = 0;

		if (kernel2D != null) {
			int size = kernel2D.length;

			for (int ctrRow = 0; ctrRow < size; ctrRow++) {
				for (int ctrCol = 0; ctrCol < size; ctrCol++) {
					sum += kernel2D[ctrRow][ctrCol];
				}
			}

			// A zero sum, as for (1 0 -1), leaves the weights unchanged instead of dividing by
			// zero.
			if (sum != 0) {
				for (int ctrRow = 0; ctrRow < size; ctrRow++) {
					for (int ctrCol = 0; ctrCol < size; ctrCol++) {
						kernel2D[ctrRow][ctrCol] = (float) (kernel2D[ctrRow][ctrCol] / sum);
					}
				}
			}
		} else {
			// Each 1D kernel is scaled to sum to one on its own. Their outer product then also
			// sums to one, since its total is the product of the two sums.
			int size = kernelRow.length;

			for (int ctr = 0; ctr < size; ctr++) {
				sum += kernelRow[ctr];
			}

			if (sum != 0) {
				for (int ctr = 0; ctr < size; ctr++) {
					kernelRow[ctr] = (float) (kernelRow[ctr] / sum);
				}
			}

			sum = 0;

			for (int ctr = 0; ctr < size; ctr++) {
				sum += kernelCol[ctr];
			}

			if (sum != 0) {
				for (int ctr = 0; ctr < size; ctr++) {
					kernelCol[ctr] = (float) (kernelCol[ctr] / sum);
				}
			}
		}
	}

	/**
	 * Evaluate the formula for this filter.
	 *
	 * @param size
	 *            Size of the filter
	 */
	protected void makeValues(int size) {
		int halfSize = size / 2;
		size = 2 * halfSize + 1;
		ImageOperationTreeNode startNode;
		StringBuffer operationString;
		double[] parsedValues;

		if (formula != null) {
			operationString = new StringBuffer(formula);
			// The tree is built from operationString as edited by makeReplacements, together with
			// the values it returned.
			parsedValues = ImageOperationTreeNode.makeReplacements(operationString);

			startNode = ImageOperationTreeNode.makeOperationTree(operationString.toString(), parsedValues, null, null);

			kernel2D = new float[size][size];

			// Offsets run from -halfSize to halfSize, so size 5 fills indices 0..4 from offsets
			// -2..2. The column offset goes in the first argument and the row offset in the
			// second, while kernel2D is indexed [row][column].
			for (int ctrR = -halfSize; ctrR <= halfSize; ctrR++) {
				for (int ctrC = -halfSize; ctrC <= halfSize; ctrC++) {
					kernel2D[ctrR + halfSize][ctrC + halfSize] = (float) startNode.getLookupTableResultAtIndex(ctrC, ctrR,
							0, 0);
				}
			}
		} else {
			operationString = new StringBuffer(formula2);
			parsedValues = ImageOperationTreeNode.makeReplacements(operationString);

			startNode = ImageOperationTreeNode.makeOperationTree(operationString.toString(), parsedValues, null, null);

			kernelCol = new float[size];

			for (int ctr = -halfSize; ctr <= halfSize; ctr++) {
				// The column kernel varies the second argument and the row kernel the first,
				// matching the 2D case.
				kernelCol[ctr + halfSize] = (float) startNode.getLookupTableResultAtIndex(0, ctr, 0, 0);
			}

			operationString = new StringBuffer(formula1);
			parsedValues = ImageOperationTreeNode.makeReplacements(operationString);

			startNode = ImageOperationTreeNode.makeOperationTree(operationString.toString(), parsedValues, null, null);

			kernelRow = new float[size];

			for (int ctr = -halfSize; ctr <= halfSize; ctr++) {
				kernelRow[ctr + halfSize] = (float) startNode.getLookupTableResultAtIndex(ctr, 0, 0, 0);
			}
		}
	}

	/**
	 * Apply this filter to a slice.
	 *
	 * @param first
	 *            Slice to operate on
	 * @param second
	 *            Temporary array to hold values
	 * @param minimum
	 *            Value used for positions beyond the slice edges
	 * @return Filtered slice
	 */
	private float[] filterSlice(float[] first, float[] second, float minimum) {
		int rowOffset = 0, rowOffsetK = 0, offset = 0;
		int colPos = 0, rowPos = 0;

		// The 2D path reads first and writes only second.
		if (kernel2D != null) {
			int length = kernel2D.length;
			int halfLength = length / 2;

			for (int ctrRows = 0; ctrRows < rows; ctrRows++) {
				rowOffset = ctrRows * cols;

				for (int ctrCols = 0; ctrCols < cols; ctrCols++) {
					offset = rowOffset + ctrCols;

					// second is reused across slices, so each sum starts from zero.
					second[offset] = 0;

					// The kernel is not flipped: kernel2D[0][0] weights the neighbour halfLength
					// rows up and halfLength columns left, e.g. row-1, col-1 for a 3x3 kernel.
					for (int ctrRowK = -halfLength; ctrRowK <= halfLength; ctrRowK++) {
						rowOffsetK = ctrRowK + halfLength;

						for (int ctrColK = -halfLength; ctrColK <= halfLength; ctrColK++) {
							colPos = ctrCols + ctrColK;
							rowPos = ctrRows + ctrRowK;

							if (colPos < 0 || colPos >= cols || rowPos < 0 || rowPos >= rows) {
								second[offset] += kernel2D[rowOffsetK][ctrColK + halfLength] * minimum;
							} else {
								second[offset] += kernel2D[rowOffsetK][ctrColK + halfLength] * first[rowPos * cols + colPos];
							}
						}
					}
				}
			}

			return second;
		} else {
			int halfLength = kernelRow.length / 2;

			// In the separable path the row pass reads first into second, then the column pass
			// reads second back into first. Both arrays are overwritten and first holds the
			// result.
			for (int ctrRows = 0; ctrRows < rows; ctrRows++) {
				rowOffset = ctrRows * cols;

				for (int ctrCols = 0; ctrCols < cols; ctrCols++) {
					offset = rowOffset + ctrCols;

					second[offset] = 0;

					for (int ctr = -halfLength; ctr <= halfLength; ctr++) {
						colPos = ctr + ctrCols;

						if (colPos < 0 || colPos >= cols) {
							second[offset] += getWeight(ctrCols, cols, kernelRow, ctr + halfLength) * minimum;
						} else {
							second[offset] += getWeight(ctrCols, cols, kernelRow, ctr + halfLength) * first[rowOffset + colPos];
						}
					}
				}
			}

			for (int ctrCols = 0; ctrCols < cols; ctrCols++) {

				for (int ctrRows = 0; ctrRows < rows; ctrRows++) {
					rowOffset = ctrRows * cols;
					offset = rowOffset + ctrCols;

					// Overwriting first is fine here because the row pass has already copied
					// everything it needs into second.
					first[offset] = 0;

					for (int ctr = -halfLength; ctr <= halfLength; ctr++) {
						rowPos = ctr + ctrRows;

						if (rowPos < 0 || rowPos >= rows) {
							first[offset] += getWeight(ctrRows, rows, kernelCol, ctr + halfLength) * minimum;
						} else {
							first[offset] += getWeight(ctrRows, rows, kernelCol, ctr + halfLength) * second[rowPos * cols + ctrCols];
						}
					}
				}
			}

			return first;

		}
	}
}
