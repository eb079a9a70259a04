/*
 * Convolves a 3-D volume, for each timepoint, with either a full cube kernel or a separable kernel
 * made of an in-plane FilterSlice plus a 1-D kernel along the slice axis. Kernels come from arrays
 * or from formulas that makeValues samples on a centred odd grid. filter copies slices from the
 * buffer's work buffer into a ring of slice copies, sums each output slice in bufferFirst and
 * writes it back in place. setBounds and setUser set the dimensions and the manager whose progress
 * meter filter uses, and both pass the same values on to the slice filter.
 */
package edu.garsalio.ric.volume.operations.filter;

import edu.garsalio.ric.mango.ProgressMeter;
import edu.garsalio.ric.mango.viewerslice.VolumeManager;
import edu.garsalio.ric.volume.operations.calculation.ImageOperationTreeNode;

import java.nio.FloatBuffer;

/**
 * {@link AbstractFilter} for 3-D filters, based on convolution in 3-D.
 */
public class FilterVolume extends AbstractFilter implements Cloneable, Comparable<Object> 
{
	/**
	 * In-plane row and column part of a separable filter; it stays null when the filter is built
	 * from a full cube kernel.
	 */
	private FilterSlice sliceFilter;
	/**
	 * Formula for the whole cube kernel; when set, getStringFormattedFilter shows it instead of
	 * the sampled values.
	 */
	private String formula;
	/**
	 * Formula for the slice-axis weights only, paired with the slice filter's own formulas.
	 */
	private String formulaSlice;
	/**
	 * 1-D weights along the slice axis for the separable form; the separable branches take its
	 * length as the kernel size.
	 */
	private float[] kernelSlice;
	/**
	 * Full cube kernel indexed [slice][row][col]; when non-null it takes priority over the
	 * separable path in filter, getSize, normalize and getFullFilterArray.
	 */
	private float[][][] kernel3D;
	
	public static final String TYPE_STRING = "VOLUME";
	
	public static final int NUM_DIMENSIONS = 3;
	
	/**
	 * The first two formulas build the in-plane slice filter and the third gives the slice-axis
	 * weights; formula stays null, so makeValues samples only formulaSlice.
	 */
	public FilterVolume(String aName, String aFormula1, String aFormula2, String aFormula3, int size, boolean norm)
	{
		super(aName, norm);
		
		this.sliceFilter = new FilterSlice(aName, aFormula1, aFormula2, size, norm);
		this.formulaSlice = aFormula3;
		makeValues(size);
	}
	
	/**
	 * Separable form from explicit arrays: kernel1 and kernel2 go to the slice filter, kernel3
	 * runs across slices, and no formula is kept.
	 */
	protected FilterVolume(String aName, float[] kernel1, float[] kernel2, float[] kernel3, boolean norm)
	{
		super(aName, norm);
		
		this.sliceFilter = new FilterSlice(aName, kernel1, kernel2, norm);
		this.kernelSlice = kernel3;
	}
	
	/**
	 * Full cube kernel with no slice filter; the array reference is stored as given, so normalize
	 * divides the caller's array in place.
	 */
	protected FilterVolume(String aName, float[][][] kernel, boolean norm)
	{
		super(aName, norm);
		this.kernel3D = kernel;
	}
	
	/**
	 * The formula is sampled on a size x size x size grid centred on zero, so an even size is
	 * taken as the next odd one.
	 */
	protected FilterVolume(String aName, String aFormula, int size, boolean norm)
	{
		super(aName, norm);
		this.formula = aFormula;
		makeValues(size);
	}

	/**
	 * Output for slice z is written over slice z of the work buffer, so neighbouring slices are
	 * read from the bufferVolume ring, which still holds their unfiltered copies.
	 */
	public void filter(FilterBuffer filterBuffer)
	{
		int rowOffsetGetting = 0;
		int rowKernel = 0;
		int sliceKernel = 0;
		int slicePosBuf = 0;
		int kernelSize = 0;
		int colPos = 0, rowPos = 0, slicePos = 0;
		int offset = 0;
		int sliceOffsetPutting = 0;
		int sliceOffsetGetting = 0;
		int sliceSize = filterBuffer.sliceSize;
		float[][] bufferVolume = null;
		float[] first = filterBuffer.bufferFirst;
		// Voxels outside the volume count as the buffer's intercept, so the edges are padded with
		// that value instead of zero.
		float minimum = (float)filterBuffer.getIntercept();
		
		ProgressMeter pb = volumeManager.makeProgressMeter();
		pb.setDescription("Filtering Image");
		
		try
		{
			if(kernel3D != null)
			{
				int halfLength = kernel3D.length / 2;
				
				// The ring needs one slot per kernel slice; a shorter existing buffer is replaced
				// and stored back on filterBuffer for reuse.
				if(kernel3D.length > filterBuffer.bufferVolume.length)
				{
					bufferVolume = filterBuffer.bufferVolume = new float[kernel3D.length][filterBuffer.sliceSize];
				}
				else
				{
					bufferVolume = filterBuffer.bufferVolume;
				}
				
				kernelSize = kernel3D.length;
				
				pb.start(0, 0, this.slices * this.timepoints, true);
				pb.setDescription("Filtering Volume");
				
				for(int ctrT = 0; ctrT < this.timepoints; ctrT++)
				{
					FloatBuffer workBuffer = filterBuffer.getWorkBuffer(ctrT, this.timepoints);
					
					// Slices 0 to halfLength-1 are loaded up front; Math.min keeps a volume
					// thinner than the half-width from reading past its end.
					int numSlicesToPrime = Math.min(halfLength, slices);
					for(int ctrSlices = 0; ctrSlices < numSlicesToPrime; ctrSlices++)
					{
						offset = ctrSlices * sliceSize;
						
						//Prime the buffer with the first halfLength slices
						workBuffer.position(offset);
						workBuffer.get(bufferVolume[ctrSlices]);
					}
					
					for(int ctrSlices = 0; ctrSlices < this.slices; ctrSlices++)
					{
						//Get the next slice in the stack to operate on which is halfLength away
						if(ctrSlices + halfLength < slices)
						{
							offset = (ctrSlices + halfLength) * sliceSize;
							
							workBuffer.position(offset);
							workBuffer.get(bufferVolume[(ctrSlices + halfLength) % kernelSize]);
						}
						
						for(int ctrRows = 0; ctrRows < this.rows; ctrRows++)
						{
							for(int ctrCols = 0; ctrCols < this.cols; ctrCols++)
							{
								sliceOffsetPutting = ctrRows * this.cols + ctrCols;
								
								//Reset the accumulated value for this voxel
								first[ctrRows * this.cols + ctrCols] = 0;
								
								for(int ctrKSlices = -halfLength; ctrKSlices <= halfLength; ctrKSlices++)
								{
									slicePos = ctrSlices + ctrKSlices;
									// Only used when slicePos is in range, so the negative
									// remainder for positions before the first slice never indexes
									// the ring.
									slicePosBuf = slicePos % kernelSize;
									sliceKernel = ctrKSlices + halfLength;
									
									for(int ctrKRows = -halfLength; ctrKRows <= halfLength; ctrKRows++)
									{
										rowPos = ctrRows + ctrKRows;
										
										rowKernel = ctrKRows + halfLength;
										rowOffsetGetting = rowPos * this.cols;
										
										for(int ctrKCols = -halfLength; ctrKCols <= halfLength; ctrKCols++)
										{
											colPos = ctrCols + ctrKCols;
											
											if(slicePos < 0 || slicePos >= slices ||
													rowPos < 0 || rowPos >= rows ||
													colPos < 0 || colPos >= cols)
											{
												//The getting edge is off of the volume so use the volume's minimum as the value
												first[sliceOffsetPutting] += kernel3D[sliceKernel][rowKernel][ctrKCols + halfLength] *
																			minimum;
											}
											else
											{
												// Rows are stored one after another, so row rowPos
												// and column colPos sit at rowPos*cols + colPos
												// within the slice copy.
												sliceOffsetGetting = rowOffsetGetting + colPos;
												first[sliceOffsetPutting] += kernel3D[sliceKernel][rowKernel][ctrKCols + halfLength] *
																			bufferVolume[slicePosBuf][sliceOffsetGetting];
											}
										}
									}
								}
							}
						}
						
						// Written only after every kernel tap for slice z is summed; the
						// unfiltered copy of slice z stays in the ring for the following slices.
						workBuffer.position(ctrSlices * sliceSize);
						workBuffer.put(first);
						
						pb.setValue((ctrT * this.slices) + ctrSlices);
					}
				}
			}
			else
			{
				// Runs the slice filter on the same buffer before the cross-slice pass below.
				this.sliceFilter.filter(filterBuffer);
				
				int halfLength = kernelSlice.length / 2;
				
				if(kernelSlice.length > filterBuffer.bufferVolume.length)
				{
					bufferVolume = filterBuffer.bufferVolume = new float[kernelSlice.length][filterBuffer.sliceSize];
				}
				else
				{
					bufferVolume = filterBuffer.bufferVolume;
				}
				
				kernelSize = kernelSlice.length;
				
				pb.start(0, 0, this.slices * this.timepoints, true);
				pb.setDescription("Filtering Across Slices");

				for(int ctrT = 0; ctrT < this.timepoints; ctrT++)
				{
					FloatBuffer workBuffer = filterBuffer.getWorkBuffer(ctrT, this.timepoints);
					
					int numSlicesToPrime = Math.min(halfLength, slices);
					for(int ctrSlices = 0; ctrSlices < numSlicesToPrime; ctrSlices++)
					{
						offset = ctrSlices * sliceSize;
						
						//Prime the buffer with the first halfLength slices
						workBuffer.position(offset);
						workBuffer.get(bufferVolume[ctrSlices]);
					}
					
					for(int ctrSlices = 0; ctrSlices < this.slices; ctrSlices++)
					{
						//Get the next slice in the stack to operate on which is halfLength away
						if(ctrSlices + halfLength < slices)
						{
							offset = (ctrSlices + halfLength) * sliceSize;
							
							workBuffer.position(offset);
							workBuffer.get(bufferVolume[(ctrSlices + halfLength) % kernelSize]);
						}
						
						for(int ctrRows = 0; ctrRows < this.rows; ctrRows++)
						{
							for(int ctrCols = 0; ctrCols < this.cols; ctrCols++)
							{
								sliceOffsetPutting = ctrRows * this.cols + ctrCols;
								
								first[ctrRows * this.cols + ctrCols] = 0;
								
								for(int ctrKSlices = -halfLength; ctrKSlices <= halfLength; ctrKSlices++)
								{
									slicePos = ctrSlices + ctrKSlices;
									slicePosBuf = slicePos % kernelSize;
									
									// Only the slice index moves here, so the same in-plane offset
									// is read from each neighbouring slice copy, weighted by
									// getWeight for the current slice.
									if(slicePos < 0 || slicePos >= slices)
									{
										//The getting edge is off of the volume so use the volume's minimum as the value
										first[sliceOffsetPutting] += getWeight(ctrSlices, slices, kernelSlice, ctrKSlices + halfLength) * 
												minimum;
									}
									else
									{
										first[sliceOffsetPutting] += getWeight(ctrSlices, slices, kernelSlice, ctrKSlices + halfLength) * 
																	bufferVolume[slicePosBuf][sliceOffsetPutting];
									}
								}
							}
						}
						
						workBuffer.position(ctrSlices * sliceSize);
						workBuffer.put(first);
						
						pb.setValue((ctrT * this.slices) + ctrSlices);
					}
				}
			}
		}
		finally
		{
			// Runs even when filtering throws, so the meter always reaches its end.
			pb.setValue(pb.getMax());
		}
	}
	
	/**
	 * Expands the kernel into a size x size x size array: a copy of kernel3D, or the product
	 * kernelSlice[s] * row[col] * col[row] of the separable parts. E.g. CUBE_AVERAGE_3 gives 27
	 * products of its three-entry weights.
	 */
	public Object getFullFilterArray()
	{
		float[][][] array = null;
		
		if(this.kernel3D != null)
		{
			int size = this.kernel3D.length;
			array = new float[size][size][size];
			for(int ctrSlices = 0; ctrSlices < size; ctrSlices++)
			{
				for(int ctrRow = 0; ctrRow < size; ctrRow++)
				{
					for(int ctrCol = 0; ctrCol < size; ctrCol++)
					{
						array[ctrSlices][ctrRow][ctrCol] = this.kernel3D[ctrSlices][ctrRow][ctrCol];
					}
				}
			}
		}
		else
		{
			int size = this.kernelSlice.length;
			array = new float[size][size][size];
			float[] kernelRow = this.sliceFilter.getRowFilterArray();
			float[] kernelCol = this.sliceFilter.getColFilterArray();
			
			for(int ctrSlices = 0; ctrSlices < size; ctrSlices++)
			{
				for(int ctrRow = 0; ctrRow < size; ctrRow++)
				{
					for(int ctrCol = 0; ctrCol < size; ctrCol++)
					{
						array[ctrSlices][ctrRow][ctrCol] = this.kernelSlice[ctrSlices] * kernelRow[ctrCol] * kernelCol[ctrRow];
					}
				}
			}
		}

		return array;
	}
	
	public int getNumDimensions()
	{
		return NUM_DIMENSIONS;
	}
	
	/**
	 * Edge length along one axis, taken from whichever kernel form is in use.
	 */
	public int getSize()
	{
		int size = 0;
		
		if(kernel3D != null)
		{
			size = kernel3D.length;
		}
		else
		{
			size = kernelSlice.length;
		}
		
		return size;
	}
	
	public FilterSlice getSliceFilter()
	{
		return this.sliceFilter;
	}
	
	/**
	 * Formulas take precedence over sampled values: a cube formula is shown alone, and a slice
	 * formula follows the slice filter's text joined by " | "; otherwise the weights are listed in
	 * [slice][row][col] order, space-separated in parentheses.
	 */
	public String getStringFormattedFilter()
	{
		String string = "";
		
		if(formula != null)
		{
			string = "(" + this.formula + ")";
		}
		else if(this.formulaSlice != null)
		{
			string = this.sliceFilter.getStringFormattedFilter() + " | (" + this.formulaSlice + ")";
		}
		else if(kernel3D != null)
		{
			StringBuffer sb = new StringBuffer();
			int size = kernel3D.length;
			
			for(int ctrSlices = 0; ctrSlices < size; ctrSlices++)
			{
				for(int ctrRow = 0; ctrRow < size; ctrRow++)
				{
					for(int ctrCol = 0; ctrCol < size; ctrCol++)
					{
						sb.append(FORMATTER.format(kernel3D[ctrSlices][ctrRow][ctrCol]));
						sb.append(' ');
					}
				}
			}
			
			string = "(" + sb.toString().trim() + ")";
		}
		else
		{
			StringBuffer sbStringSlice = new StringBuffer();
			
			int size = kernelSlice.length;
			
			for(int ctr=0; ctr < size; ctr++)
			{
				sbStringSlice.append(FORMATTER.format(kernelSlice[ctr]));
				sbStringSlice.append(' ');
			}
			
			String stringSlice = "(" + sbStringSlice.toString().trim() + ")";
			
			string = this.sliceFilter.getStringFormattedFilter() + " | " + stringSlice;
		}
		
		return string;
	}
	
	public int getType()
	{
		return 4;
	}
	
	public String getTypeAsString()
	{
		return TYPE_STRING;
	}
	
	public boolean isFormula()
	{
		return this.formula != null || this.formulaSlice != null;
	}
	
	/**
	 * Separable exactly when no cube kernel is held, which is also the test that picks the branch
	 * in filter.
	 */
	public boolean isSeparable()
	{
		return this.kernel3D == null;
	}

	/**
	 * Scales the weights so they sum to one, and a zero sum leaves them unchanged. E.g. slice
	 * weights 1,1,1 sum to 3 and become 1/3 each, then the slice filter's normalize is called for
	 * its part.
	 */
	public void normalize()
	{
		double sum = 0;
		
		if(kernel3D != null)
		{
			int size = kernel3D.length;
			for(int ctrSlices = 0; ctrSlices < size; ctrSlices++)
			{
				for(int ctrRow = 0; ctrRow < size; ctrRow++)
				{
					for(int ctrCol = 0; ctrCol < size; ctrCol++)
					{
						sum += kernel3D[ctrSlices][ctrRow][ctrCol];
					}
				}
			}
			
			if(sum != 0)
			{
				for(int ctrSlices = 0; ctrSlices < size; ctrSlices++)
				{
					for(int ctrRow = 0; ctrRow < size; ctrRow++)
					{
						for(int ctrCol = 0; ctrCol < size; ctrCol++)
						{
							kernel3D[ctrSlices][ctrRow][ctrCol] /= sum;
						}
					}
				}
			}
		}
		else
		{
			int size = this.kernelSlice.length;
			for(int ctr = 0; ctr < size; ctr++)
			{
				sum += this.kernelSlice[ctr];
			}
			
			if(sum != 0)
			{
				for(int ctr = 0; ctr < size; ctr++)
				{
					this.kernelSlice[ctr] /= sum;
				}
			}
			
			this.sliceFilter.normalize();
		}
	}
	
	/**
	 * Keeps the slice filter's bounds equal to these, since its pass in filter reads its own copy
	 * of the dimensions.
	 */
	public void setBounds(int aCols, int aRows, int aSlices, int aTimepoints)
	{
		super.setBounds(aCols, aRows, aSlices, aTimepoints);
		
		if(this.sliceFilter != null)
		{
			this.sliceFilter.setBounds(this.cols, this.rows, this.slices, this.timepoints);
		}
	}
	
	/**
	 * Passed on so the slice filter uses the same manager.
	 */
	public void setUser(VolumeManager aUser)
	{
		this.volumeManager = aUser;
		
		if(this.sliceFilter != null)
		{
			this.sliceFilter.setUser(aUser);
		}
	}
	
	/**
	 * Samples the active formula on a centred odd grid: halfSize is size/2 and size becomes
	 * 2*halfSize+1, so 4 and 5 both give 5 points from -2 to 2. Coordinates are passed as (col,
	 * row, slice, 0).
	 */
	private void makeValues(int size)
	{
		int halfSize = size / 2;
		size = 2 * halfSize + 1;
		
		if(this.formula != null)
		{
			StringBuffer operationString = new StringBuffer(this.formula);
			// The rewritten buffer and the returned values are passed together to build the
			// expression tree.
			double[] parsedValues = ImageOperationTreeNode.makeReplacements(operationString);
			ImageOperationTreeNode startNode = ImageOperationTreeNode.makeOperationTree(operationString.toString(), 
					parsedValues, null, null);
			
			this.kernel3D = new float[size][size][size];
			
			for(int ctrS = -halfSize; ctrS <= halfSize; ctrS++)
			{
				for(int ctrR = -halfSize; ctrR <= halfSize; ctrR++)
				{
					for(int ctrC = -halfSize; ctrC <= halfSize; ctrC++)
					{
						kernel3D[ctrS + halfSize][ctrR + halfSize][ctrC + halfSize] = 
							(float)startNode.getLookupTableResultAtIndex(ctrC, ctrR, ctrS, 0);
					}
				}
			}
		}
		else
		{
			StringBuffer operationString = new StringBuffer(this.formulaSlice);
			double[] parsedValues = ImageOperationTreeNode.makeReplacements(operationString);
			ImageOperationTreeNode startNode = ImageOperationTreeNode.makeOperationTree(operationString.toString(), 
					parsedValues, null, null);
			
			this.kernelSlice = new float[size];
			
			for(int ctr = -halfSize; ctr <= halfSize; ctr++)
			{
				//Only the slice coordinate varies; row and col are 0
				this.kernelSlice[ctr + halfSize] = (float)startNode.getLookupTableResultAtIndex(0, 0, ctr, 0);
			}
			
			// The slice filter resamples with the same odd size, keeping all three axes the same
			// length for getFullFilterArray.
			this.sliceFilter.makeValues(size);
		}
	}
	
}
