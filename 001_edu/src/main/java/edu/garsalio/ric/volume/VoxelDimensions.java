package edu.garsalio.ric.volume;

/**
 * Holds information about the dimensions of the <code>Volume</code>s voxels 
 * (3D pixels).
 * 
 * @see Volume
 * @see ReadableHeader
 */
public class VoxelDimensions implements Cloneable {
	/** The size of the <code>Volume</code>'s voxels on each respective axis. */
  private double xSize, ySize, zSize,
  /** The <code>Volume</code>'s voxel row 'size'. */
  								rowSize,
  /** The <code>Volume</code>'s voxel column 'size'. */
  								colSize,
  /** The <code>Volume</code>'s voxel slice 'thickness'. */
  								sliceThickness,
  /** The <code>Volume</code>'s temporal repetition time. */
  								TR,
  /** The <code>Volume</code>'s echo 1 time. */
  								TE1, 
  /** The <code>Volume</code>'s echo 2 time. */
  								TE2;
  
  /** The unit of the <code>Volume</code>'s spatial dimensions. */
  private int spatialUnit;
  
  /** The unit of the <code>Volume</code>'s temporal dimensions. */
  private int temporalUnit;
  
  /** The duration of each series point, when they differ; otherwise <code>null</code>. */
  private float[] variableTiming;
  
  /** The spacing of each slice, when they differ; otherwise <code>null</code>. */
  private float[] variableSpacing;
  
  /** Unknown units. */
  public static final short UNITS_UNKNOWN							 =  0;
  /** Meters. */
  public static final short UNITS_METER								 =  1;
  /** Millimeters. */
  public static final short UNITS_MM									 =  2;
  /** Micrometers (microns). */
  public static final short UNITS_MICRON							 =  3;
  /** Seconds. */
  public static final short UNITS_SEC									 =  8;
  /** Milliseconds. */
  public static final short UNITS_MSEC								 = 16;
  /** Microseconds. */
  public static final short UNITS_USEC								 = 24;
  /** Hertz ({ 1 / second }). */
  public static final short UNITS_HZ									 = 32;
  /** Parts-per-million ({ 10^6 }). */
  public static final short UNITS_PPM									 = 40;
  /** Radians-per-second. */
  public static final short UNITS_RADS								 = 48;
  /** Array containing strings corresponding to the UNITS_ flags. */
  public static final String[] UNIT_STRING 						 = new String[49];
  
  static {
    // The array is sized 49 so that UNITS_RADS (48), the largest flag, can be used directly as an
    // index. Every other slot stays null, and the string lookups in setSpatialUnit and
    // setTemporalUnit skip those slots. A new unit flag above 48 needs a larger array.
    UNIT_STRING[UNITS_UNKNOWN] = "Unknown";
    UNIT_STRING[UNITS_METER] 	 = "Meters";
    UNIT_STRING[UNITS_MM] 		 = "Millimeters";
    UNIT_STRING[UNITS_MICRON]  = "Microns";
    UNIT_STRING[UNITS_SEC] 		 = "Seconds";
    UNIT_STRING[UNITS_MSEC] 	 = "Milliseconds";
    UNIT_STRING[UNITS_USEC] 	 = "Microseconds";
    UNIT_STRING[UNITS_HZ] 		 = "Hertz";
    UNIT_STRING[UNITS_PPM] 		 = "Parts-per-million";
    UNIT_STRING[UNITS_RADS] 	 = "Radians-per-second";
  }
  
  /**
   * Create a <code>VoxelDimensions</code> object with the specified parameters.
   * 
   * @param colSize The column size of the voxels.
   * @param rowSize The row size of the voxels.
   * @param sliceThickness The slice thickness of the voxels.
   * @param tr The temporal repetition time.
   */
  public VoxelDimensions(double colSize, double rowSize, double sliceThickness,
  		double tr) {
    // Set the sizes.
  	this.rowSize = rowSize;
    // xSize, ySize, zSize, TE1 and TE2 stay 0 here, and both units stay UNITS_UNKNOWN (0). The
    // area getters return 0 until the x/y/z sizes are set.
    this.colSize = colSize;
    this.sliceThickness = sliceThickness;
    this.TR = tr;
  }
  
  /**
   * Create a copy of this <code>VoxelDimensions</code> object.
   * 
   * @return The unique copy of this <code>VoxelDimensions</code> object.
   */
  public Object clone() throws CloneNotSupportedException {
  	// The class implements Cloneable, so super.clone() succeeds here. The copy shares only the
  	// variable timing and spacing arrays with this object; every other field is a primitive.
  	Object o = null;
    try {
      o = super.clone();
    } catch (Exception e) {}
    return o;
  }
  
  /**
   * Quary for whether or not the two <code>VoxelDimensions</code> objects
   * reference the same values.
   * 
   * @param d The <code>VoxelDimensions</code> object to compare to.
   * @return <code>true</code> if the two <code>VoxelDimensions</code>
   * 				 objects reference the same values, <code>false</code>
   * 				 otherwise.
   */
  public boolean equals(VoxelDimensions d) {
  	// Only the six sizes are compared, sign included; TR, the echo times and the units are
  	// ignored. A null argument throws NullPointerException.
  	return (d.xSize == xSize && d.ySize == ySize
  			 && d.zSize == zSize) && (d.colSize == colSize
  			 && d.rowSize == rowSize && d.sliceThickness == sliceThickness);
  }
  
  /**
   * Copies every field, including the x, y and z sizes.
   */
  public void setValues(VoxelDimensions d) {
  	setValues(d, true);
  }
  
  /**
   * Sets the values of this <code>VoxelDimensions</code> to those of the
   * passed <code>VoxelDimensions</code>.  This is similar to using assignment
   * except that this method allows for the code referencing this object to 
   * remain intact.
   * 
   * @param d The <code>VoxelDimensions</code> to copy values from.
   * @param includeRotationMatrix <code>true</code> to also copy the x, y and z
   * 								sizes.
   */
  public void setValues(VoxelDimensions d, boolean includeRotationMatrix) {
  	// The flag affects only xSize, ySize and zSize. Row, column, slice, timing and unit fields are
  	// always copied as stored, sign included.
  	this.rowSize = d.rowSize;
    this.colSize = d.colSize;
    this.sliceThickness = d.sliceThickness;
    this.TR = d.TR;
    this.TE1 = d.TE1;
    this.TE2 = d.TE2;
    this.spatialUnit = d.spatialUnit;
    this.temporalUnit = d.temporalUnit;
    this.variableTiming = d.variableTiming;
    this.variableSpacing = d.variableSpacing;
    
    if(includeRotationMatrix) {
    	this.xSize = d.xSize;
    	this.ySize = d.ySize;
    	this.zSize = d.zSize;
    }
  }
  
  /** 
   * Gets the volume of a voxel based on its dimensions.
   * 
   * @return The volume of a voxel.
   */
  public double getVolume() {
  	// Absolute values keep a negative orientation sign from giving a negative volume. For example,
  	// rowSize -2, colSize 2 and sliceThickness 3 give 12.
  	return getRowSize(true) * getColSize(true)
  			 * getSliceThickness(true);
  }
  
  /**
   * Unlike getVolume(), the area getters use xSize, ySize and zSize as stored, with no absolute
   * value applied.
   */
  public double getAxialArea() {
    return this.xSize * this.ySize;
  }

  public double getCoronalArea() {
    return this.xSize * this.zSize;
  }
  
  public double getSagittalArea() {
    return this.ySize * this.zSize;
  }
  
  /**
   * Only the row, column and slice sizes are changed; xSize, ySize and zSize keep their sign.
   */
  public void clearNegativeVoxelSizes() {
  	this.colSize = Math.abs(this.colSize);
		this.rowSize = Math.abs(this.rowSize);
		this.sliceThickness = Math.abs(this.sliceThickness);
  }
  
  /**
   * Get the row size of a voxel.
   * 
   * @param positive <code>true</code> if we need this value positive (As is
   * 								opposed to positive or whatever the negative
   * 								state is (specified if sign is <code>true</code>).
   * @return The row size of a voxel.
   */
  public double getRowSize(boolean positive) {
  	if(positive)
  		return Math.abs(rowSize);
  	else
  		return rowSize;
  }
  
  /**
   * Get the column size of a voxel.
   * 
   * @param positive <code>true</code> if we need this value positive (As is
   * 								opposed to positive or whatever the negative
   * 								state is (specified if sign is <code>true</code>).
   * @return The column size of a voxel.
   */
  public double getColSize(boolean positive) {
  	if(positive)
  		return Math.abs(colSize);
  	else
  		return colSize;
  }
  
  /**
   * Get the slice thickness of a voxel.
   * 
   * @param positive <code>true</code> if we need this value positive (As is
   * 								opposed to positive or whatever the negative
   * 								state is (specified if sign is <code>true</code>).
   * @return The slice thickness of a voxel.
   */
  public double getSliceThickness(boolean positive) {
  	if(positive)
  		return Math.abs(sliceThickness);
  	else
  		return sliceThickness;
  }
  
  /**
   * Get the temporal repetition time of a frame in the <code>Volume</code>.
   * 
   * @return The temporal repetition time of a frame in the <code>Volume</code>.
   */
  public double getTR() {
  	return this.TR;
  }
  
  /**
   * Get the echo 1 time of the <code>Volume</code>.
   * 
   * @return The echo 1 time.
   */
  public double getTE1() {
  	return this.TE1;
  }
  
  /**
   * Get the echo 2 time of the <code>Volume</code>.
   * 
   * @return The echo 2 time.
   */
  public double getTE2() {
  	return this.TE2;
  }
  
  /**
   * Set the TR value.
   * 
   * @param val the TR value.
   */
  public void setTR(double val) {
  	this.TR = val;
  }
  
  /**
   * Set the TE1 value.
   * 
   * @param val the TE1 value.
   */
  public void setTE1(double val) {
  	this.TE1 = val;
  }
  
  /**
   * Set the TE2 value.
   * 
   * @param val the TE2 value.
   */
  public void setTE2(double val) {
  	this.TE2 = val;
  }
  
  public void setXSize(double d) {
  	this.xSize = d;
  }
  
  public void setYSize(double d) {
  	this.ySize = d;
  }
  
  public void setZSize(double d) {
  	this.zSize = d;
  }
  
  public void setSpatialUnit(int u) {
  	this.spatialUnit = u;
  }
  
  /**
   * Matching is exact and case-sensitive against UNIT_STRING, for example "Millimeters" gives 2. A
   * string with no match leaves the unit unchanged.
   */
  public void setSpatialUnit(String s) {
    for(int i = 0; i < UNIT_STRING.length; i++)
      if(UNIT_STRING[i] != null && UNIT_STRING[i].equals(s)) {
        this.spatialUnit = i;
        break;
      }
  }
  
  public void setTemporalUnit(String s) {
    for(int i = 0; i < UNIT_STRING.length; i++)
      if(UNIT_STRING[i] != null && UNIT_STRING[i].equals(s)) {
        this.temporalUnit = i;
        break;
      }
  }
  
  /**
   * Only the sign changes and the magnitude is kept, for example 2.5 becomes -2.5 and back. A zero
   * size stays zero.
   */
  public void setRowNegativeState(boolean negative) {
  	if(negative)
  		this.rowSize = Math.abs(this.rowSize) * -1;
  	else
  		this.rowSize = Math.abs(this.rowSize);
  }
  
  public void setColNegativeState(boolean negative) {
  	if(negative)
  		this.colSize = Math.abs(this.colSize) * -1;
  	else
  		this.colSize = Math.abs(this.colSize);
  }
  
  public void setSliceNegativeState(boolean negative) {
  	if(negative)
  		this.sliceThickness = Math.abs(this.sliceThickness) * -1;
  	else
  		this.sliceThickness = Math.abs(this.sliceThickness);
  }
  
  public void setTemporalUnit(int u) {
  	this.temporalUnit = u;
  }
  
  public int getSpatialUnit() {
  	return this.spatialUnit;
  }
  
  public int getTemporalUnit() {
  	return this.temporalUnit;
  }
  
  /**
   * The factor that turns a time in the temporal unit into seconds: 0.001 for milliseconds,
   * 0.000001 for microseconds, and 1 for seconds or any other unit.
   */
  public double getTemporalUnitMultiplier() {
  	if(this.temporalUnit == UNITS_MSEC)
  		return 0.001;
  	else if(this.temporalUnit == UNITS_USEC)
  		return 0.000001;
  	else
  		return 1;
  }
  
  /**
   * Query for whether the column axis is flipped, which a negative column size marks.
   */
  public boolean isFlip() {
  	return this.colSize < 0;
  }
  
  public float[] getVariableTiming() {
  	return this.variableTiming;
  }
  
  public void setVariableTiming(float[] times) {
  	this.variableTiming = times;
  }
  
  public float[] getVariableSpacing() {
  	return this.variableSpacing;
  }
  
  public void setVariableSpacing(float[] spacing) {
  	this.variableSpacing = spacing;
  }
  
  public double getXSize() {
  	return this.xSize;
  }
  
  public double getYSize() {
  	return this.ySize;
  }
  
  public double getZSize() {
  	return this.zSize;
  }
  
  public void setRowSize(double d) {
  	this.rowSize = d;
  }
  
  public void setColSize(double d) {
  	this.colSize = d;
  }
  
  public void setSliceThickness(double d) {
  	this.sliceThickness = d;
  }
  
  public boolean isValid() {
  	return isValid(null);
  }
  
  /**
   * Every failing field is appended, one line each, rather than stopping at the first failure. The
   * sizes are rejected only when zero. A negative size passes, because its sign is set separately
   * through the set*NegativeState methods.
   */
  public boolean isValid(StringBuffer invalid) {
  	boolean valid = true;
  	
  	if(colSize == 0) {
  		if(invalid != null)
  			invalid.append("Column Size=" + colSize + "\n");
  		valid = false;
  	} 
  	
  	if(rowSize == 0) {
  		if(invalid != null)
  			invalid.append("Row Size=" + rowSize + "\n");
  		valid = false;
  	}
  	
  	if(sliceThickness == 0) {
  		if(invalid != null)
  			invalid.append("Slice Thickness=" + sliceThickness + "\n");
  		valid = false;
  	}
  	
  	// Negative and NaN TR values are both invalid.
  	if(!(TR >= 0)) {
  		if(invalid != null)
  			invalid.append("TR=" + TR + "\n");
  		valid = false;
  	}
  	
  	return valid;
  }
}
