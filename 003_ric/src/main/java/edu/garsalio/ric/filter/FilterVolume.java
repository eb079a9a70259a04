package edu.garsalio.ric.filter;

import edu.garsalio.ric.utilities.ProgressBar;
import edu.garsalio.ric.volume.ImageOperationTreeNode;

import java.nio.FloatBuffer;

/**
 * Volume filter holding either a full 3D kernel (kernel3D) or a separable one: a planar
 * FilterSlice plus kernelSlice across slices. isSeparable tells which form is in use.
 */
public class FilterVolume extends Filter implements Cloneable,Comparable<Object> {
    
	/** 1-D kernel applied across slices in a separable volume filter */
    private float[] kernelSlice; 

    /** 3D volume kernel */
    private float[][][] kernel3D;

    /** two 1-D filters to combine in a planar filter */
    private FilterSlice sliceFilter;
    
    /** if this filter is created with a formula string the string is stored here */
    private String formula,formulaSlice;

    /** how many dimensions the filter itself has */
    public static final int NUM_DIMENSIONS = 3;

    public static final String TYPE_STRING = "VOLUME";
    
    public FilterVolume(final String aName,
    		final float[] kernel1,final float[] kernel2,final float[] kernel3,final boolean norm) {
    	
    	super(aName,norm);
        sliceFilter = new FilterSlice(aName,kernel1,kernel2,norm);
        kernelSlice = kernel3;
    }
    
    /**
     * The kernel is taken as cubic, with kernel.length used as the size along every axis.
     */
    public FilterVolume(final String aName,final float[][][] kernel,final boolean norm) {
    	
    	super(aName,norm);
    	kernel3D = kernel;
    }
    
    public FilterVolume(final String aName,final String aFormula,final int size,final boolean norm) {
    	
    	super(aName,norm);
        // This must be set before makeValues, which picks its branch from these fields.
        formula = aFormula;
        makeValues(size);
    }
    
    public FilterVolume(final String aName,final String aFormula1, final String aFormula2,final String aFormula3,
    		final int size,final boolean norm) {

    	super(aName,norm);
        sliceFilter = new FilterSlice(aName,aFormula1,aFormula2,size,norm);
        // sliceFilter and formulaSlice must both exist before makeValues; formula stays null,
        // which selects the separable branch.
        formulaSlice = aFormula3;
        makeValues(size);
    }
    
    public FilterSlice getSliceFilter() { return sliceFilter; }

    /** filter function that tells this class whether to convolve using 2D planes or full 3D volume kernel */
    @Override
    public void filter(final FilterBuffer filterBuffer) throws FilterOperationKilledException {
        
    	int rowOffsetGetting = 0, rowKernel = 0, sliceKernel = 0, slicePosBuf = 0, kernelSize = 0, colPos = 0, rowPos = 0,
        slicePos = 0, offset = 0, sliceOffsetPutting = 0, sliceOffsetGetting = 0;

        final int sliceSize = filterBuffer.sliceSize;
        
        // done for speedup
        final float[][] bufferVolume;
        final float[] first = filterBuffer.bufferFirst;
        
        // this is optimization way to handle constant padding.  much faster than the other way and behaves the same with 
        // additive filter operation
        final float minimum = filterBuffer.getIntercept();

        float weight;
        
        ProgressBar pb = (user == null) ? null : new ProgressBar(user.getProgressBarListener(),"Filtering Image");
        
        try {
        	
        	if (kernel3D != null) {
        		
        		final int halfLength = kernel3D.length/2;
        		
        		if (kernel3D.length > filterBuffer.bufferVolume.length) {
        			// The grown buffer is stored back in filterBuffer so later passes reuse it. It
        			// must hold one slice for every kernel tap.
        			bufferVolume = filterBuffer.bufferVolume = new float[kernel3D.length][filterBuffer.sliceSize];
        		}
        		else {
        			bufferVolume = filterBuffer.bufferVolume;
        		}
        		
        		kernelSize = kernel3D.length;

        		if (pb != null) {
        			pb.init(0,0,slices*timepoints);
        			pb.setDescription("Filtering Volume");
        		}

        		for (int ctrT = 0; ctrT < timepoints; ctrT++){

        			// get the data for this timepoint
        			final FloatBuffer workBuffer = filterBuffer.getWorkBuffer(ctrT,timepoints);

        			// read in the first samples
        			for (int ctrSlices=0; ctrSlices < halfLength; ctrSlices++) {

        				// Preloads slices 0 to halfLength-1. The slice loop then reads one slice
        				// ahead each step, so slices ctrSlices-halfLength to ctrSlices+halfLength
        				// are always available.
        				offset = ctrSlices*sliceSize;
        				workBuffer.position(offset);
        				workBuffer.get(bufferVolume[ctrSlices]);
        			} 

        			for (int ctrSlices=0; ctrSlices < slices; ctrSlices++) {

        				// Checked once per slice, so a kill takes effect only after the current
        				// slice is done.
        				if (beingKilled || (user != null && user.isBeingKilled())) throw new FilterOperationKilledException("filter stopped");

        				// read in the next slice
        				if (ctrSlices+halfLength < slices) {
        					offset = (ctrSlices+halfLength)*sliceSize;
        					workBuffer.position(offset);
        					// This ring slot held slice ctrSlices-halfLength-1, which no output
        					// slice needs any more. With kernelSize 5 (halfLength 2), at ctrSlices
        					// 3 slice 5 replaces slice 0 in slot 0, leaving slices 1 to 5
        					// buffered.
        					workBuffer.get(bufferVolume[(ctrSlices+halfLength)%kernelSize]);
        				}

        				// loop over rows
        				for (int ctrRows=0; ctrRows < rows; ctrRows++) {

        					// loop over columns
        					for (int ctrCols = 0; ctrCols < cols; ctrCols++) {

        						sliceOffsetPutting = ctrRows*cols + ctrCols;
        						// first is the output slice, and put(first) writes the whole
        						// array, so it must be sliceSize long.
        						first[ctrRows*cols + ctrCols] = 0;
                    
        						// Taps run from -halfLength to +halfLength, so the kernel edge is
        						// taken as odd: length 5 gives offsets -2 to 2 and indices 0 to 4.
        						for (int ctrKSlices =- halfLength; ctrKSlices <= halfLength; ctrKSlices++) {

        							slicePos = ctrSlices+ctrKSlices;
        							// This may be negative when slicePos < 0, since Java's % keeps
        							// the sign of the dividend. It is only used after the bounds
        							// check below, where slicePos lies inside the volume.
        							slicePosBuf = slicePos%kernelSize;
        							sliceKernel = ctrKSlices+halfLength;

        							for (int ctrKRows =- halfLength; ctrKRows <= halfLength; ctrKRows++) {

        								rowPos = ctrRows + ctrKRows;
        								rowKernel = ctrKRows + halfLength;
        								rowOffsetGetting = rowPos*cols;

        								// loop over kernel columns
        								for (int ctrKCols =- halfLength; ctrKCols <= halfLength; ctrKCols++) {

        									// A tap outside the volume adds weight times the
        									// intercept. This matches padding with that value
        									// without reading any buffer.
        									colPos = ctrCols + ctrKCols;

        									// constant out of bounds
        									if (slicePos < 0 || slicePos >= slices || rowPos < 0 || rowPos >= rows || colPos < 0 || colPos >= cols)
        										first[sliceOffsetPutting] += (kernel3D[sliceKernel][rowKernel][ctrKCols + halfLength])*minimum;
        									// inside of the volume
        									else {
        										sliceOffsetGetting = rowOffsetGetting + colPos;
        										weight = kernel3D[sliceKernel][rowKernel][ctrKCols + halfLength];
        										first[sliceOffsetPutting] += weight * bufferVolume[slicePosBuf][sliceOffsetGetting];
        									}
        								}
        							}
        						}
        					}
        				}

        				// put buffer back where it came from
        				workBuffer.position(ctrSlices*sliceSize);
        				// Overwriting slice ctrSlices in place works because the slices it still
        				// feeds are already copied into the ring buffer. The next slice to be
        				// read, ctrSlices+halfLength+1, has not been written yet.
        				workBuffer.put(first);

        				// Progress runs from 0 to slices*timepoints across all timepoints.
        				if (pb != null) pb.setValue(ctrT*slices+ctrSlices);
        			}
        		}
        	}
        	else {

        		// The planar filter runs first over the buffer. This pass then filters its output
        		// across slices, so the result is the outer product of the three 1-D kernels.
        		this.sliceFilter.filter(filterBuffer);

        		final int halfLength = kernelSlice.length/2;

        		if (kernelSlice.length > filterBuffer.bufferVolume.length) {
        			bufferVolume = filterBuffer.bufferVolume = new float[kernelSlice.length][filterBuffer.sliceSize];
        		}
        		else {
        			bufferVolume = filterBuffer.bufferVolume;
        		}

        		kernelSize = kernelSlice.length;

        		if (pb != null) {
        			pb.init(0,0,slices*timepoints);
        			pb.setDescription("Filtering Across Slices");
        		}

        		for (int ctrT=0; ctrT<timepoints; ctrT++){

        			// get the data for this timepoint
        			final FloatBuffer workBuffer = filterBuffer.getWorkBuffer(ctrT,timepoints);

        			// read in the first samples
        			for (int ctrSlices=0; ctrSlices < halfLength; ctrSlices++) {

        				offset = ctrSlices*sliceSize;
        				workBuffer.position(offset);
        				workBuffer.get(bufferVolume[ctrSlices]);
        			} 

        			for (int ctrSlices=0; ctrSlices < slices; ctrSlices++) {

        				if (beingKilled || (user != null && user.isBeingKilled())) throw new FilterOperationKilledException("filter stopped");

        				// read in the next slice
        				if (ctrSlices+halfLength < slices) {
        					offset = (ctrSlices+halfLength)*sliceSize;
        					workBuffer.position(offset);
        					workBuffer.get(bufferVolume[(ctrSlices+halfLength)%kernelSize]);
        				}

        				// loop over rows
        				for (int ctrRows=0; ctrRows < rows; ctrRows++) {

        					// loop over columns
        					for (int ctrCols=0; ctrCols < cols; ctrCols++) {

        						sliceOffsetPutting = ctrRows*cols + ctrCols;
        						first[ctrRows*cols + ctrCols] = 0;

        						for (int ctrKSlices=-halfLength; ctrKSlices<=halfLength; ctrKSlices++) {

        							slicePos = ctrSlices+ctrKSlices;
        							slicePosBuf = slicePos%kernelSize;

        							// only slices inside the volume contribute
        							if (slicePos >= 0 && slicePos < slices) {
        								// Slices outside the volume are skipped here rather than
        								// padded with the intercept as in the 3D branch.
        								first[sliceOffsetPutting] += getWeight(ctrSlices,slices,kernelSlice,ctrKSlices+halfLength) * bufferVolume[slicePosBuf][sliceOffsetPutting];
        							}
        						}
        					}
        				}

        				// put buffer back where it came from
        				workBuffer.position(ctrSlices*sliceSize);
        				workBuffer.put(first);

        				if (pb != null) pb.setValue(ctrT*slices+ctrSlices);
        	}
        }
    }
        } catch (final Exception ex) {
        	
        	// Every failure, including a kill thrown above, leaves as
        	// FilterOperationKilledException carrying only the original message.
        	throw new FilterOperationKilledException(ex.getMessage());
        }
        finally {

            // The bar is completed whether the pass finished, was killed or failed.
            if (pb != null) pb.setValue(pb.getMax());
        }
    }

    /** calculate kernel samples when filter formulas are used */
    protected void makeValues(int size) {

    	final int halfSize = size/2;
    	size = 2 * halfSize + 1;

    	// A volume formula takes precedence. Otherwise formulaSlice and sliceFilter must already
    	// be set.
    	if (formula != null) {

    		final StringBuffer operationString = new StringBuffer(formula);
    		final double[] parsedValues = ImageOperationTreeNode.makeReplacements(operationString);
    		final ImageOperationTreeNode startNode = ImageOperationTreeNode.makeOperationTree(operationString.toString(),
    				parsedValues,null);

    		// filter values for a volume filter
    		kernel3D = new float[size][size][size];

    		// The formula is evaluated at offsets from the kernel centre, in (column, row, slice,
    		// 0) order; size 5 gives offsets -2 to 2, and an even size is taken as the next odd one.
    		for (int ctrS = -halfSize; ctrS <= halfSize; ctrS++) {
    			for (int ctrR = -halfSize; ctrR <= halfSize; ctrR++) {
    				for (int ctrC = -halfSize; ctrC <= halfSize; ctrC++) {
    					kernel3D[ctrS+halfSize][ctrR+halfSize][ctrC+halfSize] = (float) startNode.getResult(ctrC,ctrR,ctrS,0);
    				}
    			}
    		}
    	}
    	else {

    		final StringBuffer operationString = new StringBuffer(formulaSlice);
    		final double[] parsedValues = ImageOperationTreeNode.makeReplacements(operationString);
    		final ImageOperationTreeNode startNode = ImageOperationTreeNode.makeOperationTree(operationString.toString(),
    				parsedValues,null);

    		kernelSlice = new float[size];
    		// fill in kernel with actual filter values
    		for (int ctr = -halfSize; ctr <= halfSize; ctr++) {                    
    			// Only the slice offset varies; column and row are held at 0.
    			kernelSlice[ctr+halfSize] = (float) startNode.getResult(0,0,ctr,0);
    		}

    		// The planar kernels are rebuilt at the same size, so all three 1-D kernels match.
    		this.sliceFilter.makeValues(size);
    	}
    }


    /** 
     * normalizes the 3D kernel, or for a separable filter the slice kernel and the planar filter,
     * so that the weights sum to one
     */
    @Override
    public void normalize() {

    	double sum = 0.0;

    	if (kernel3D != null) {

    		final int size = kernel3D.length;

    		for (int ctrSlices=0; ctrSlices < size; ctrSlices++) {
    			for (int ctrRow=0; ctrRow < size; ctrRow++) {
    				for (int ctrCol=0; ctrCol < size; ctrCol++) {
    					sum += kernel3D[ctrSlices][ctrRow][ctrCol];
    				}
    			}
    		}

    		// A kernel summing to zero is left unchanged, avoiding a division by zero.
    		if (sum != 0.0) {
    			for (int ctrSlices=0; ctrSlices < size; ctrSlices++) {
    				for (int ctrRow=0; ctrRow < size; ctrRow++) {
    					for (int ctrCol=0; ctrCol < size; ctrCol++) {
    						kernel3D[ctrSlices][ctrRow][ctrCol] = (float) (kernel3D[ctrSlices][ctrRow][ctrCol]/sum);
    					}
    				}
    			}
    		}
    	}
    	else {

    		final int size = kernelSlice.length;

    		for (int ctr=0; ctr < size; ctr++) sum += kernelSlice[ctr];

    		if (sum != 0.0) {
    			for (int ctr=0; ctr < size; ctr++) kernelSlice[ctr] = (float) (kernelSlice[ctr]/sum);
    		}

    		// With each 1-D factor summing to one, their product kernel also sums to one.
    		this.sliceFilter.normalize();
    	}
    }

    /** return float[][][] for the actual 3D filter that gets used */
    @Override
    public Object getFullFilterArray() {

    	float[][][] array = null;

    	if (kernel3D != null) {

    		final int size = kernel3D.length;

    		// A new array, so changes to the result never reach kernel3D.
    		array = new float[size][size][size];

    		for (int ctrSlices=0; ctrSlices < size; ctrSlices++) {
    			for (int ctrRow=0; ctrRow < size; ctrRow++) {
    				for (int ctrCol=0; ctrCol < size; ctrCol++) {
    					array[ctrSlices][ctrRow][ctrCol] = kernel3D[ctrSlices][ctrRow][ctrCol];
    				}
    			}
    		}
    	}
    	else {

    		final int size = kernelSlice.length;

    		array = new float[size][size][size];

    		final float[] kernelRow = sliceFilter.getRowFilterArray();
    		final float[] kernelCol = sliceFilter.getColFilterArray();

    		for (int ctrSlices=0; ctrSlices < size; ctrSlices++) {
    			for (int ctrRow=0; ctrRow < size; ctrRow++) {
    				for (int ctrCol=0; ctrCol < size; ctrCol++) {
    					// The row kernel is indexed by column and the column kernel by row; both
    					// are assumed to have kernelSlice's length.
    					array[ctrSlices][ctrRow][ctrCol] = kernelSlice[ctrSlices] * kernelRow[ctrCol] * kernelCol[ctrRow];
    				}
    			}
    		}
    	}

    	return array;
    }

    /** in cases such as dialog boxes, a string representation of this filter is useful */
    @Override
    public String getStringFormattedFilter() {

    	String string = "";

    	// Formula strings take precedence over sample values. Separable filters print as "planar |
    	// (slice)".
    	if (formula != null) {
    		string = "(" + formula + ")";
    	}// end if formula for a volume filter
    	else if (formulaSlice != null) {
    		string = sliceFilter.getStringFormattedFilter() + " | " + "(" + formulaSlice + ")";
    	}
    	else if (kernel3D != null) {

    		final int size = kernel3D.length;

    		for (int ctrSlices=0; ctrSlices < size; ctrSlices++) {
    			for (int ctrRow=0; ctrRow < size; ctrRow++) {
    				for (int ctrCol=0; ctrCol < size; ctrCol++) {
    					string += formatter.format(kernel3D[ctrSlices][ctrRow][ctrCol]) + " ";
    				}
    			}
    		}

    		string = string.trim();
    		string = "(" + string + ")";
    	}// end if for kernel
    	else {

    		final int size = kernelSlice.length;

    		String stringSlice = "";

    		for (int ctr = 0; ctr < size; ctr++) stringSlice += formatter.format(kernelSlice[ctr]) + " ";

    		stringSlice = stringSlice.trim();
    		stringSlice = "(" + stringSlice + ")";

    		string = sliceFilter.getStringFormattedFilter() + " | " + stringSlice;
    	}

    	return string;
    }

    @Override
    public boolean isFormula() { return (formula != null || formulaSlice != null); }

    @Override
    public boolean isSeparable() { return (kernel3D == null); }

    @Override
    public int getType() { return 4; }

    @Override
    public String getTypeAsString() { return TYPE_STRING; }

    @Override
    public void setBounds(final int aCols,final int aRows,
    		final int aSlices,final int aTimepoints) {

    	// super sets cols, rows, slices and timepoints first; those fields are then handed on to
    	// the planar filter.
    	super.setBounds(aCols,aRows,aSlices,aTimepoints);

    	// pass the bounds on to the planar filter
    	if (this.sliceFilter != null) this.sliceFilter.setBounds(cols,rows,slices,timepoints);
    }

    @Override
    public int getNumDimensions() { return NUM_DIMENSIONS; }

    /** returns the number of weights in the filter.  Volume filters can be constructed to not be
     * self-evident in how many filter weights there are.  ie using a formula such as "1" made into
     * a 3 element filter creates weights that are 3 samples long even though other than edge effects there are no distinct
     * values in the filter
     */
    @Override
    public int getSize() {

    	int size = 0;

    	// full 3D kernel, otherwise the separable slice kernel
    	if (kernel3D != null) {
    		// This is the edge length along one axis, not the weight count: a size-3 volume kernel
    		// has 27 weights.
    		size = kernel3D.length;
    	}
    	else {
    		size = kernelSlice.length;
    	}

    	return size;
    }

    @Override
    public void setUser(final FilterUser aUser) {

    	user = aUser;

    	// Passing the user on lets the planar pass see the same kill requests and progress
    	// listener.
    	if (sliceFilter != null) sliceFilter.setUser(aUser);
    }
}
