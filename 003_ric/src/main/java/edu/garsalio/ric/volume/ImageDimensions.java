package edu.garsalio.ric.volume;

/** Keeps track of the width, height, and number of slices.  Width and height
 * may change.
 */
public class ImageDimensions implements Cloneable{
    /**
     * x, y and z are separate from cols, rows and slices. The constructor leaves them at 0, and
     * only getNumVoxelsSlice(int) and equals use them.
     */
    private int x,y,z;
    private int rows, cols, slices, imageOffset,timepoints;
    public final static int SLICE_DIRECTION_AXIAL=0;
    public final static int SLICE_DIRECTION_CORONAL=1;
    public final static int SLICE_DIRECTION_SAGITTAL=2;


    /** Creates the dimensions; values of 0 are set to 1.
      @param aCols columns.
      @param aRows rows.
      @param aSlices number of slices.
      @param aTimepoints The number of timepoints.
     */
    public ImageDimensions(int aCols,int aRows,int aSlices,int aTimepoints){
             rows = aRows;
             cols = aCols;
             slices = aSlices;
             timepoints = aTimepoints;

             // Zeros become 1 so the voxel products are never zero; negative values are kept and
             // are rejected by isValid.
             if (rows == 0){rows=1;}
             if (cols==0){cols=1;}
             if (slices==0){slices=1;}
             if (timepoints==0) timepoints=1;
    } //end of ImageDimensions(int, int, int, int) constructor

    /** makes a copy of the object.
     * @return a copy
     */
    public Object clone(){
        Object ob=null;
        try { ob=super.clone(); } catch(Exception ex){}

        return(ob);
    }

    /** Test for equality.
     @param id istance of ImageDimensions.
     @return true if equal false, otherwise.
     */
    public boolean equals(ImageDimensions id){
           // This overloads rather than overrides Object.equals, so hash-based collections do not
           // use it. Timepoints and imageOffset are not compared, and a null argument throws.
           return ((id.x==x) && (id.y==y) && (id.z==z) &&
                   (id.rows==rows) && (id.cols==cols) && (id.slices==slices));
    } //end of equals()

    /** Set the values of r,c,s from another ImageDimensions, including the XYZ.
     @param id the object containing the new values.
     */
    public void setValues(ImageDimensions id){
        setValues(id,true);
    }

    /** Set the values of r,c,s from an  ImageDimensions annother.  Includes an
	    *	 attribute to change the local x, y, z values to those of the new obj w/
	    *	 the param updateXYZ (as some volumes use these while others it is best
	    *  to use their own values.)
     @param id the object containing the new values.
     @param updateXYZ attribute to see if we want set
	    */
    public void setValues(ImageDimensions id,boolean updateXYZ){
        // Timepoints and imageOffset are always copied; x, y and z are copied only when updateXYZ
        // is true.
        this.rows=id.rows;
        this.cols=id.cols;
        this.slices=id.slices;
        this.timepoints=id.timepoints;
        imageOffset=id.imageOffset;
        if(updateXYZ){
        	this.x=id.x;
        	this.y=id.y;
        	this.z=id.z;
        }
    } //end of setValues()

    /** return the number of samples in a timeseries.  the dimension is
     *  Rows*Cols*Slices*Timepoints.
     @return the number of samples in a timeseries.
     */
    public long getNumVoxelsTimeseries(){
        // For example, 64*64*30 volumes over 100 timepoints gives 12,288,000.
        return((long)rows * cols * slices * timepoints);
    } //end of getNumVoxelsTimeseries()

    /** return the number of samples in a volume only.  the dimension is Rows*Cols*Slices.
     @return the number of samples in a volume only.
     */
    public int getNumVoxelsVolume(){
        // Computed in int; for example, 256*256*128 gives 8,388,608.
        return(rows * cols * slices);
    } //end of getNumVoxelsVolume()

    /** return the number of samples in a slice only.  the dimension is Rows*Cols.
     @return the number of samples in a slice only.
     */
    public int getNumVoxelsSlice(){
        return(rows * cols);
    } //end of getNumVoxelsSlice()

    /** return the number of samples in a slice only.
     *  If the direction is SLICE_DIRECTION_AXIAL (0), then the number of samples is x*y.
     *  If the slice direction is SLICE_DIRECTION_CORONAL (1), then the number of samples is x*z.
     *  If the slice direction is SLICE_DIRECTION_SAGITTAL (2), then the number of samples is y*z.
     *  Otherwise it is Rows*Cols.
     * @param sliceDirection the slice direction
     * @return the number of samples in a slice only
     */
    public int getNumVoxelsSlice(int sliceDirection){
       // Uses x, y and z, not rows, cols and slices; with x=256, y=256, z=60, CORONAL gives 256*60
       // = 15,360.
       if (sliceDirection==SLICE_DIRECTION_AXIAL)
       {
          return(x*y);
       }else if (sliceDirection==SLICE_DIRECTION_CORONAL)
       {
          return(x*z);
       }else if (sliceDirection==SLICE_DIRECTION_SAGITTAL)
       {
          return(y*z);
       }
       // Any other direction value falls back to rows*cols.
       return(getNumVoxelsSlice());
    } //end of getNumVoxelsSlice()

   /**return the number of rows.
     @return the number of rows.
     */
    public int getRows(){
        return(this.rows);
    } //end of getRows()

    /**return the number of columns.
     @return the number of columns.
     */
    public int getCols(){
        return(this.cols);
    } //end of getCols()
   /**return the number of slices.
     @return the number of slices.
     */
    public int getSlices(){
        return(this.slices);
    } //end of getSlices()

    /**return the number of timepoints
     @return the number of timepoints
     */
    public int getTimepoints(){
        return(this.timepoints);
    } //end of getTimepoints()
    /**set the number of timepoints
     */
    public void setTimepoints(int num){
        // Unlike the constructor, 0 is stored as given here.
        timepoints=num;
    } //end of setTimepoints()

   /** set width of the image.
     @param num the width.
     */
    public void setX(int num){
           x=num;
    } //end of setX()

    /** set Height of the image.
     @param num the Height.
     */
    public void setY(int num){
           y=num;
    } //end of setY()
    /** set NumSlices of the image.
     @param num the NumSlices.
     */
    public void setZ(int num){
           z=num;
    } //end of setZ()

    /**return the x dimension size ( the width) of the image.
     @return the width.
     */
    public int getX(){
        return(this.x);
    } //end of getX()

    /**return the y dimension size ( the height) of the image.
     @return the height.
     */
    public int getY(){
        return(this.y);
    } //end of getY()

   /**return the z dimension size ( the numslices) of the image.
     @return the NumSlices.
     */
    public int getZ(){
        return(this.z);
    } //end of getZ()

    public int getImageOffset(){
        return(this.imageOffset);
    } //end of getImageOffset()


     /** Set the imageOffset of this object.
      @param num the imageOffset.
      */
    public void setImageOffset(int num){
       imageOffset=num;
    } //end of setImageOffset()

    /** Returns whether this instance is valid or not.
     *  @return true if it is valid, false otherwise
     */
    public  boolean isValid(){
        return(isValid(null));
    } //end of isValid

    /** Returns whether this instance is valid or not.
     *  @param buf append what is missing or incorrect.
     *  @return true if it is valid, false otherwise
     */
    public  boolean isValid(StringBuffer buf){
       // buf may be null. Every check runs, so all bad fields are appended, each as "Name=value"
       // followed by a newline.
       boolean valid=true;
		 	 if(cols<=0){
			 	 if(buf!=null)
			 	 	 buf.append("Columns=" + cols + "\n");
			 	 valid=false;
	 	 	 }
       if(rows<=0){
           if(buf!=null)
              buf.append("Rows=" + rows + "\n");
           valid=false;
       }
       if(slices<=0){
           if(buf!=null)
              buf.append("Slices=" + slices + "\n");
           valid=false;
       }
       // Timepoints of 0 passes; only negatives fail, while the other fields must be at least 1.
       if(timepoints<0){
           if(buf!=null)
              buf.append("Timepoints=" + timepoints + "\n");
           valid=false;
       }
       return valid;
    }//end of isValid()

    /** Returns the number of voxels in the image (rows*cols*slices*timepoints).
     * @return the number of voxels in the image (rows*cols*slices*timepoints)
     */
    public long getNumVoxels(){
        // Each factor is widened before multiplying, so, for example, 512*512*400*200 =
        // 20,971,520,000 stays correct beyond the int range.
        return((long)rows * (long)cols * (long)slices * (long)timepoints);
    } //end of getNumVoxels()

} //end of ImageDimensions class
