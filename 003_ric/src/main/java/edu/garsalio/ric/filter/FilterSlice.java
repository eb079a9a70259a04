package edu.garsalio.ric.filter;

import edu.garsalio.ric.utilities.ProgressBar;
import edu.garsalio.ric.volume.ImageOperationTreeNode;

import java.nio.FloatBuffer;

/**
 * <p> 
 * FilterSlice filters image data in the two spatial dimensions of each slice.
 * The filter is either a full 2D kernel or a separable pair of row and column kernels,
 * given directly or built from formulas.
 * Each slice (stored as a float[]) is filtered with the values held in the FilterBuffer.
 * <br>
 * <br>
 **/
public class FilterSlice extends Filter implements Cloneable, Comparable< Object > {
  private float[] kernelRow;
  private float[] kernelCol;
  private float[][] kernel2D;
  private String formula;
  private String formula1, formula2;
  public static final int NUM_DIMENSIONS = 2;
  public static final String TYPE_STRING = "SLICE";
  
  /**
   * Separable form: kernelRow runs along a row, kernelCol down a column, and kernel2D stays null.
   * Both kernels are expected to have the same odd length, since the column pass reuses
   * kernelRow's half length.
   */
  public FilterSlice(String aName, float[] kernel1, float[] kernel2, boolean norm) {
    super(aName, norm);
    this.kernelRow = kernel1;
    this.kernelCol = kernel2;
  }
  
  /**
   * The kernel must be square with an odd side. While kernel2D is set it takes precedence and the
   * filter counts as non-separable.
   */
  public FilterSlice(String aName, float[][] kernel, boolean norm) {
    super(aName, norm);
    this.kernel2D = kernel;
  }
  
  /**
   * Both formulas are evaluated into kernelRow and kernelCol of the given size. Formula stays
   * null, so makeValues takes the separable path.
   */
  public FilterSlice(String aName, String aFormula1, String aFormula2, int size, boolean norm) {
    super(aName, norm);
    this.formula1 = aFormula1;
    this.formula2 = aFormula2;
    makeValues(size);
  }  
  
  /**
   * A single formula yields a size x size kernel2D.
   */
  public FilterSlice(String aName, String aFormula, int size, boolean norm) {
    super(aName, norm);
    this.formula = aFormula;
    makeValues(size);
  }
  
  
  public void filter(FilterBuffer filterBuffer) throws FilterOperationKilledException {
    //uses the slice buffers and slice size from the FilterBuffer
    float[] first = filterBuffer.bufferFirst;
    float[] second = filterBuffer.bufferSecond;
    
    int sliceSize = filterBuffer.sliceSize;
    
    int offset = 0;
    // The intercept stands in for pixels beyond the slice edge, but only when a 2D kernel is used.
    float minimum = filterBuffer.getIntercept();
    FloatBuffer workBuffer;

    ProgressBar pb = (user != null) ? new ProgressBar(user.getProgressBarListener(), "Filtering Image") : null;
    
    try {
      
      if (pb != null) {
        pb.init(0, 0, (slices * timepoints));
        pb.setDescription("Filtering Slices");
      }
      
      //for timepoints
      for (int ctrT = 0; ctrT < timepoints; ctrT++) {
        //work buffer of this timepoint
        workBuffer = filterBuffer.getWorkBuffer(ctrT, timepoints);
        // Each timepoint's buffer holds the slices back to back, with slice ctr starting at ctr *
        // sliceSize.
        for(int ctr = 0; ctr < slices; ctr++) {
          
         //return--filtering being killed by user
          if ((beingKilled) || user != null && user.isBeingKilled()) {
            throw new FilterOperationKilledException();
          }
          //incrementing position
          offset = ctr * sliceSize;
          
          // get(float[]) reads first.length values and advances the position. So first must be one
          // slice long, and the position is set again before writing back.
          workBuffer.position(offset);
          workBuffer.get(first);
          
          // The result is first or second depending on the kernel form. Either way it is written
          // over the same slice in place.
          float[] filteredData = filterSlice(first, second, minimum);
  
          workBuffer.position(offset);
          workBuffer.put(filteredData);
        
          if (pb != null) {
          // Progress counts slices across all timepoints. For example, timepoint 1, slice 3 with
          // 20 slices gives 23 out of slices * timepoints.
          pb.setValue((ctrT * slices) + ctr);
          }
        }//for slices
      }//for timepoints
      
    } catch (Exception ex) {
       // Any failure, including the kill signal, leaves as FilterOperationKilledException carrying
       // only the message.
       throw new FilterOperationKilledException(ex.getMessage());
     } 
     finally {
       if (pb != null) {
         // The bar is forced to its end whether filtering finished or not.
         pb.setValue(pb.getMax());
       }
     }
  }
  /**
   * Filters a single 2D slice.
   * <br>
   * <br>
   * @param first the original slice, which is filtered
   * @param second the array for storing intermediates (or the result for a 2D kernel)
   * @param minimum the intercept of the object being filtered (what value empty space typically has)
   * @return the filtered slice: second for a 2D kernel, first for a separable filter
   */
  protected float[] filterSlice(float[] first, float[] second, float minimum) {
    //2D kernel: each pixel is the kernel-weighted sum of its neighbours, stored in second
    //separable: the rows are filtered from first into second, then the columns from second back into first

    int rowOffset = 0, rowOffsetK = 0;
    int offset = 0, colPos = 0, rowPos = 0;
    if (kernel2D != null) {
      //non-separable 2D kernel
      int length = this.kernel2D.length;
      // With an odd length, -halfLength..halfLength covers exactly length entries: length 5 gives
      // offsets -2..2, which are indices 0..4. An even length such as 4 would reach index 4 and
      // fail.
      int halfLength = length / 2; //must be odd!

      for (int ctrRows = 0; ctrRows < this.rows; ctrRows++) {
        rowOffset = ctrRows * this.cols;
        for (int ctrCols = 0; ctrCols < this.cols; ctrCols++) {
          offset = rowOffset + ctrCols;
          float intermediate = 0.0f;
          
          //the row and column offset for the 2D kernel
          //accounts for differences between filter size and data object size

          for (int ctrRowK = -halfLength; ctrRowK <= halfLength; ctrRowK++) { 
          	//row of filter
          	rowOffsetK = ctrRowK + halfLength;
          	for (int ctrColK = -halfLength; ctrColK <= halfLength; ctrColK++) {      
          		//column of filter
              //set colPos (position in column) and rowPos (position in row) to the offsets of the filtered image
            	colPos = ctrCols + ctrColK;
            	rowPos = ctrRows + ctrRowK;
	            // pixels outside the slice take the minimum value
	            if (colPos < 0 || colPos >= this.cols || rowPos < 0 || rowPos >= this.rows) {
	              // Out-of-slice neighbours count as the intercept value, so edge pixels blend
	              // toward background instead of losing that weight.
	              intermediate += this.kernel2D[rowOffsetK][ctrColK + halfLength] * minimum; 
	              continue;
	            } 
	            //add the kernel-weighted neighbour value
	            intermediate += this.kernel2D[rowOffsetK][ctrColK + halfLength] * first[(rowPos * this.cols) + colPos];
          		} 
          }
          // Results go to second so that first is never altered while its neighbours are still
          // being read.
          second[offset] = intermediate;          
        }
      }
      return second;
    //else separable
    } else {
      // kernelRow decides the reach of both the row and the column pass.
      int halfLength = this.kernelRow.length / 2;
      
    //take the weighted average for the row. stored in array second:
      for (int ctrRows = 0; ctrRows < this.rows; ctrRows++) {
        rowOffset = ctrRows * this.cols;
        for (int ctrCols = 0; ctrCols < this.cols; ctrCols++) {
          offset = rowOffset + ctrCols;
          float intermediate = 0.0f;
          //offsets of current value on the x axis
          for (int ctr = -halfLength; ctr <= halfLength; ctr++) { 
            // Out-of-row neighbours are skipped rather than filled with the intercept, unlike the
            // 2D case.
            colPos = ctr + ctrCols;
            // skip positions outside the row
            if (colPos < 0 || colPos >= this.cols) { 
              continue;
            }
            // The weight comes from getWeight with the pixel position and the row extent, not
            // straight from kernelRow.
            intermediate += this.getWeight(ctrCols, this.cols, this.kernelRow, ctr + halfLength) * first[rowOffset + colPos];
          }
          second[offset] = intermediate;
        }
      }//rows
      	// Array second now contains the row-filtered slice 
	      // now take the weighted average for the col:
      for (int ctrCols = 0; ctrCols < this.cols; ctrCols++) {
        for (int ctrRows = 0; ctrRows < this.rows; ctrRows++) {
          rowOffset = ctrRows * this.cols;
          offset = rowOffset + ctrCols;
          float intermediate = 0.0f;
          for (int ctr = -halfLength; ctr <= halfLength; ctr++) { 
            rowPos = ctr + ctrRows;
            //skip positions outside the column
            if (rowPos < 0 || rowPos >= this.rows) {
              continue;
            }
            intermediate += this.getWeight(ctrRows, this.rows, this.kernelCol, ctr + halfLength) * second[(rowPos * this.cols) + ctrCols];
          }

          // Overwriting first is allowed because the row pass has already read all of it, and this
          // pass reads only second.
          first[offset] = intermediate;
        }
      }//cols
      
    }
    
    return first;
  }//filterSlice
  
  /** 
   * Creates the 2D filter or the 2 row/col filters from the given formula
   * @param size The size of the filter kernel
   */
  protected void makeValues(int size) {
    // Size 5 gives halfSize 2 and fills indices 0..4; an even size is taken as the next odd one.
    int halfSize = size / 2;
    size = 2 * halfSize + 1;

    // Without a single formula, both formula1 and formula2 must be set.
    if (this.formula != null) {
      //parse formula
      StringBuffer operationString = new StringBuffer(this.formula);
      double[] parsedValues = ImageOperationTreeNode.makeReplacements(operationString);
      
      //create operation tree from parsed values  
      ImageOperationTreeNode startNode = ImageOperationTreeNode.makeOperationTree(operationString.toString(), parsedValues, null);
      
      //get the return value
      this.kernel2D = new float[size][size];
      for (int ctrR = -halfSize; ctrR <= halfSize; ctrR++) {
        for (int ctrC = -halfSize; ctrC <= halfSize; ctrC++) {
          // The column offset goes in as the first argument and the row offset as the second.
          this.kernel2D[ctrR + halfSize][ctrC + halfSize] = (float)startNode.getResult(ctrC, ctrR, 0, 0); //order (R, C) ==> (C, R)          
        }
      }
    } else {
      //formula 2
      StringBuffer operationString = new StringBuffer(this.formula2);
      double[] parsedValues = ImageOperationTreeNode.makeReplacements(operationString);
      
      //create operation tree from parsed values  
      ImageOperationTreeNode startNode = ImageOperationTreeNode.makeOperationTree(operationString.toString(), parsedValues, null);

      //get the return values
      this.kernelCol = new float[size];
      for (int ctr = -halfSize; ctr <= halfSize; ctr++) {
        // Only the second argument varies, matching the row offset in the 2D case.
        this.kernelCol[ctr + halfSize] = (float)startNode.getResult(0, ctr, 0, 0);
      }
 
      //formula 1
      operationString = new StringBuffer(this.formula1);
      parsedValues = ImageOperationTreeNode.makeReplacements(operationString);
      
      //create operation tree from parsed values  
      startNode = ImageOperationTreeNode.makeOperationTree(operationString.toString(), parsedValues, null);

      // For separable filter 1st operate on rows
      // since we know we are in image plane, t and slice = 0
      this.kernelRow = new float[size];
      for (int ctr = -halfSize; ctr <= halfSize; ctr++) {
        // Only the first argument varies, matching the column offset in the 2D case.
        this.kernelRow[ctr + halfSize] = (float)startNode.getResult(ctr, 0, 0, 0);
      }
    }
  }//makeValues
 
  /**
   * Normalize FilterSlice values
   * Model method is inherited from Filter
   * Normalizing is done within the 2D filter case
   * and the 2 separable filters
   * <br>
   * <br>
   * @see edu.garsalio.ric.filter.Filter
   */
  public void normalize() {
    // Scales the weights to sum to 1, e.g. 1 2 1 becomes 0.25 0.5 0.25. A zero sum leaves a kernel
    // untouched.
    double sum = 0.0;
    
    //getting the total weight value of the kernel
    //dimension is the number of rows or cols...(one dimension only)
    if (this.kernel2D != null) {
      int size = this.kernel2D.length;
    
	    for (int ctrRow = 0; ctrRow < size; ctrRow++) {
	      for (int ctrCol = 0; ctrCol < size; ctrCol++) {
	        sum += this.kernel2D[ctrRow][ctrCol];
	      }
	    }
    
    	if (sum != 0.0) {
	      for (int ctrRow = 0; ctrRow < size; ctrRow++) {
	          for (int ctrCol = 0; ctrCol < size; ctrCol++) {
	            this.kernel2D[ctrRow][ctrCol] /= sum;
	          }
	        }
      }
    } else {
    	// Each separable kernel is scaled on its own. When both sums are nonzero, their outer
    	// product then also sums to 1.
    	int size = this.kernelRow.length;
      for (int ctr = 0; ctr < size; ctr++) {
        sum += this.kernelRow[ctr];
      }

      if (sum != 0.0) {
        for (int ctr = 0; ctr < size; ctr++) {
          this.kernelRow[ctr] /= sum;
        }
        
       }
      
      sum = 0.0;
      // kernelRow's length is used for kernelCol as well.
      for (int ctr = 0; ctr < size; ctr++) {
        sum += this.kernelCol[ctr];
      }

      if (sum != 0.0) {
        for (int ctr = 0; ctr < size; ctr++) {
          this.kernelCol[ctr] /= sum;
        }
        
      }
    }
  }// normalize
  
  /**
   * Always returns a new size x size array, so changing it leaves the filter untouched.
   */
  public Object getFullFilterArray() {
    float[][] array = (float[][]) null;
    
    if (this.kernel2D != null) {
      int size = this.kernel2D.length;
      array = new float[size][size];
      
      for (int ctrRow = 0; ctrRow < size; ctrRow++) {
        for (int ctrCol = 0; ctrCol < size; ctrCol++) {
          array[ctrRow][ctrCol] = this.kernel2D[ctrRow][ctrCol];
        }
      }      
    } else {
      int size = this.kernelRow.length;
      array = new float[size][size];
      
      for (int ctrRow = 0; ctrRow < size; ctrRow++) {
        for (int ctrCol = 0; ctrCol < size; ctrCol++) {
          // Separable kernels expand to their outer product. Row 1 2 1 and column 1 0 -1 give
          // [0][1] = 2 * 1 = 2 and [2][1] = 2 * -1 = -2.
          array[ctrRow][ctrCol] = this.kernelRow[ctrCol] * this.kernelCol[ctrRow];
        }
      }
    }
    
    return array;
  }
  
  public float[] getRowFilterArray() {
    float[] array = null;
    
    // Null when the filter holds only a 2D kernel.
    if (this.kernelRow != null) {
      array = new float[this.kernelRow.length];
      for (int ctr = 0; ctr < array.length; ctr++) {
        array[ctr] = this.kernelRow[ctr];
      }
    }
    
    return array;
  }
  
  public float[] getColFilterArray() {
    float[] array = null;
    
    if (this.kernelCol != null) {
      array = new float[this.kernelCol.length];
      for (int ctr = 0; ctr < array.length; ctr++) {
        array[ctr] = this.kernelCol[ctr];
      }
    }
    
    return array;
  }
  
  public String getStringFormattedFilter() {
    String string = "";
    
    // A formula, when present, is shown instead of the kernel values it produced.
    if (this.formula != null) {
      string = "(" + this.formula + ")";
    } else if (this.formula1 != null && this.formula2 != null) {
      string = "(" + this.formula1 + ") | (" + this.formula2 + ")";
    } else if (this.kernel2D != null) {
      int size = this.kernel2D.length;
      for (int ctrRow = 0; ctrRow < size; ctrRow++) {
        for (int ctrCol = 0; ctrCol < size; ctrCol++) {
          string += this.formatter.format(this.kernel2D[ctrRow][ctrCol]) + " ";
        }
      }
      string = string.trim();
      string = "(" + string + ")";
    } else {
      // Separable kernels print as (row) | (column).
      int size = this.kernelRow.length;
      String stringRow = "";
      String stringCol = "";
      for (int ctr = 0; ctr < size; ctr++) {
        stringRow += this.formatter.format(this.kernelRow[ctr]) + " ";
      }
      stringRow = stringRow.trim();
      stringRow = "(" + stringRow + ")";
      
      for (int ctr = 0; ctr < size; ctr++) {
        stringCol += this.formatter.format(this.kernelCol[ctr]) + " ";
      }
      stringCol = stringCol.trim();
      stringCol = "(" + stringCol + ")";
      
      string = stringRow + " | " + stringCol;
    }
    
    return string;
  }
  
  public boolean isFormula() {
    return (this.formula != null || this.formula1 != null || this.formula2 != null);
  }
  
  public boolean isSeparable() {
    // Any filter without a 2D kernel counts as separable.
    return (this.kernel2D == null);
  }
  
  public int getSize() {
    int size = 0;
    
    if (this.kernel2D != null) {
      size = this.kernel2D.length;
    } else {
      size = this.kernelRow.length;
    }
    
    return size;
  }
  
  public int getType() {
    return 2;
  }
  
  public String getTypeAsString() {
    return TYPE_STRING;
  }
  
  public int getNumDimensions() {
    return NUM_DIMENSIONS;
  }
}
