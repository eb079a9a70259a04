package edu.garsalio.ric.filter;

import edu.garsalio.ric.utilities.ProgressBar;
import edu.garsalio.ric.volume.ImageOperationTreeNode;

import java.nio.FloatBuffer;

/**
 * Contains time filtering methods
 * Can perform 1 filter in the time domain
 * Filters the data points of individual voxels along the time axis
 **/

public class FilterTime extends Filter implements Cloneable, Comparable<Object> {
  private float[] kernel;
  private String formula;
  public static final int NUM_DIMENSIONS = 1;
  public static final String TYPE_STRING = "TIME";
  
  public FilterTime(String aName, float[] aKernel, boolean norm) {
    super(aName, norm);
    this.kernel = aKernel;
  }
  
  public FilterTime(String aName, String aFormula, int size, boolean norm) {
    super(aName, norm);
    this.formula = aFormula;
    makeValues(size);
  }

  /**
   * Performs filtering in the time domain on the data held in the work buffers of filterBuffer.
   * 
   * @param filterBuffer the buffer holding the image data to filter
   */
  public void filter(FilterBuffer filterBuffer) throws FilterOperationKilledException {
    // Holds one voxel's unfiltered series. Results go straight back into the work buffers, so
    // without this copy later timepoints would read values that were already filtered.
    float[] timeBuffer = new float[this.timepoints];
    float temp = 0;
    int volSize = this.cols * this.rows * this.slices;
    

    int offset = 0, offsetSlices = 0, offsetVol = 0, offsetRows = 0, timePos = 0;

    FloatBuffer workBuffer;
    // The kernel length should be odd: length 5 gives offsets -2..2.
    int halfLength = this.kernel.length / 2;

    ProgressBar pb = (user == null) ? null : new ProgressBar(user.getProgressBarListener(), "Filtering Image");
    
    try {
      
      
      //progress bar initialization
      if (pb != null) {
        pb.init(0, 0, volSize);
        pb.setDescription("Filtering Across Time");
      }
      //for slices
      for (int ctrSlices = 0; ctrSlices < this.slices; ctrSlices++) {
        offsetSlices = this.cols * this.rows * ctrSlices;
        
        //return--filtering being killed by user
        if ((beingKilled) || user != null && user.isBeingKilled()) {
          // The kill flag is checked once per slice and again per voxel below, so a kill takes
          // effect within one voxel's series.
          throw new FilterOperationKilledException();
        }
        //for rows
        for (int ctrRows = 0; ctrRows < this.rows; ctrRows++) {
          offsetRows = this.cols * ctrRows;

          //for cols
          for (int ctrCols = 0; ctrCols < this.cols; ctrCols++) {
            
            //return--filtering being killed by user for each loop
            if ((beingKilled) || user != null && user.isBeingKilled()) {
              throw new FilterOperationKilledException();
            }
            
            // Index of the voxel within each timepoint's volume. The same index is read from every
            // timepoint.
            offsetVol = offsetSlices + offsetRows + ctrCols;
            for (int ctrT = 0; ctrT < this.timepoints; ctrT++) {
              //update this voxel's time buffer by getting current data time series
              workBuffer = filterBuffer.getWorkBuffer(ctrT, this.timepoints);
              offset = offsetVol;
              // Absolute get and put leave the buffer position unchanged.
              timeBuffer[ctrT] = workBuffer.get(offset);
              
            }
            //do the filtering for this voxel
            
            //take a weighted average over time for this voxel; 
         
            for (int ctrT = 0; ctrT < this.timepoints; ctrT++) {
              workBuffer = filterBuffer.getWorkBuffer(ctrT, this.timepoints);
              offset = offsetVol;
              temp = 0;
              //offsets of current value on the time axis (account for filter size)
              for (int ctrK = -halfLength; ctrK <= halfLength; ctrK++) { 
                // Timepoints past either end are skipped, so with one timepoint only the centre
                // weight is used.
                timePos = ctrT + ctrK;
                // skip timepoints out of range
                if (timePos < 0 || timePos >= this.timepoints) 
                  continue;
                temp += this.getWeight(ctrT, this.timepoints, this.kernel, ctrK + halfLength) * timeBuffer[ctrT + ctrK]; //timeBuffer holds the unfiltered series
              }
              workBuffer.put(offset, temp);
              
            } //for ctrT
            if (pb != null) {
              // Progress is the voxel index, out of cols * rows * slices.
              pb.setValue(offsetVol); 
            }
          } //for ctrCols
        } //for ctrRows
      } //for slices
    } //try
    catch (Exception ex) {
      ex.printStackTrace();
      // The cause is printed, then replaced by a FilterOperationKilledException without its
      // message.
      throw new FilterOperationKilledException();
    } finally {
      if (pb != null) { //progress bar
        pb.setValue(pb.getMax());
      }
    }
  }

 /**
  * Create the filter kernel of the given size.
  * This method evaluates the formula field of the Filter object
  * and creates the filter from the formula string.
  * 
  * @param size the length of the time filter
  */
  protected void makeValues(int size) {    
    // Size 3 gives offsets -1..1 for indices 0..2; an even size is taken as the next odd one.
    int halfSize = size / 2;
    size = 2 * halfSize + 1;

      //parse formula
      StringBuffer operationString = new StringBuffer(this.formula);
      double[] parsedValues = ImageOperationTreeNode.makeReplacements(operationString);
      
      //create operation tree from parsed values  
      ImageOperationTreeNode startNode = ImageOperationTreeNode.makeOperationTree(operationString.toString(), parsedValues, null);
      
      //get the return value
      this.kernel = new float[size];
      for (int ctr = -halfSize; ctr <= halfSize; ctr++) {
        this.kernel[ctr + halfSize] = (float)startNode.getResult(0, 0, 0, ctr); //time is the last argument      
      }
    }
  
  public void normalize() {
    double sum = 0.0;
    
    int size = this.kernel.length;
    
    for (int ctr = 0; ctr < size; ctr++) {
      sum += this.kernel[ctr];
    }
    
    // Scales the kernel to sum to 1. A zero sum leaves it as is.
    if (sum != 0.0) {
      for (int ctr = 0; ctr < size; ctr++) {
        this.kernel[ctr] /= sum;
      }
    }
  }
  
  public Object getFullFilterArray() {
    float[] array = null;
      
      int size = this.kernel.length;
      // Returns a copy, so edits to it leave the kernel untouched.
      array = new float[size];
      
      for (int ctr = 0; ctr < size; ctr++) {
      	//copy of the 1D kernel
        array[ctr] = this.kernel[ctr];
      }      
    
    return array;
  }
  
  public String getStringFormattedFilter() {
    String string = "";
    
    // A formula is shown in place of the values it produced.
    if (this.formula != null) {
      string = "(" + this.formula + ")";
    } else if (this.kernel != null) {
      int size = this.kernel.length;
      for (int ctr = 0; ctr < size; ctr++) {
        string += this.formatter.format(this.kernel[ctr]) + " ";
      }
      string = string.trim();
      string = "(" + string + ")";
    }
    
    return string;
  }
  
  public boolean isFormula() {
    return (this.formula != null);
  }
  
  public boolean isSeparable() {
    return false;
  }
  
  public int getSize() {
    return this.kernel.length;
  }

  public int getType() {
    return 1;
  }
  
  public String getTypeAsString() {
    return TYPE_STRING;
  }
  
  public int getNumDimensions() {
    return NUM_DIMENSIONS;
  }
}
