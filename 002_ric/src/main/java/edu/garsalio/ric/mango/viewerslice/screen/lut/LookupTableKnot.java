package edu.garsalio.ric.mango.viewerslice.screen.lut;

import edu.garsalio.ric.utilities.AppLogger;

/**
 * <p>
 * Is a "control point" on the function defining the lookup Table.
 * 
 */
public class LookupTableKnot implements Cloneable, Comparable<LookupTableKnot> {

	//Maximum value for a knot point
	public static final int MAX = 255;
	
	/**
	 * Knot position on the data axis; compareTo orders knots by this field alone.
	 */
	public double val;
	public int rVal;
	public int gVal;
	public int bVal;
	public boolean useGradation;
	
	/**
	 * Default Constructor.
	 */
	public LookupTableKnot() {
		super();
	}
	
	/**
	 * Construct a lookup table knot with the given values.
	 * @param val data value
	 * @param r red value (0.0 - 1.0)
	 * @param g green value (0.0 - 1.0)
	 * @param b blue value (0.0 - 1.0)
	 * @param half if this knot uses gradation.
	 */
	public LookupTableKnot(double val,double r, double g, double b, boolean half) {
		this.val = val;
		// The cast truncates rather than rounds, e.g. 0.5 gives 127, not 128. Inputs outside
		// 0.0-1.0 are not clamped.
		rVal = (int) (r * MAX);
		gVal = (int) (g * MAX);
		bVal = (int) (b * MAX);
		useGradation = half;
	}
	
	/**
	 * Construct a table knot with the given values
	 * @param val value for the knot
	 * @param r red value (0-255)
	 * @param g green value (0-255)
	 * @param b blue value (0-255)
	 */
	public LookupTableKnot(double val,int r,int g,int b) {
		// This constructor leaves useGradation at its default of false.
		this.val = val;
		rVal = r;
		gVal = g;
		bVal = b;
	}
	
	@Override
	/**
	 * Clones this lookup table knot so that it has the same knot values 
	 * as this <code>LookupTableKnot</code>.
	 * @return cloned copy of this <code>LookupTableKnot</code>
	 */
	public Object clone() {
		// All fields are primitives, so the shallow copy from super.clone() is a full copy. Null
		// is returned only if super.clone() throws.
		Object ob = null;
		try {
			ob = super.clone();
		} catch (Exception ex) {
			AppLogger.error(ex);
		}
		return ob;
	}
	
	/**
	 * Set the blue component color associated with this LookupTableKnot
	 * @param b blue RGB (0 - 1.0)
	 */
	public void setBlue(double b) {
		// Truncates like the constructor, e.g. 0.999 gives 254.
		this.bVal = (int) (b * MAX);
	}
	
	/**
	 * Set the blue component color associated with this LookupTableKnot
	 * when integer values are used (0..255).
	 * @param b blue RGB (0 - 255)
	 */
	public void setBlue(int b) {
		this.bVal = b;
	}
	
	/**
	 * Set whether this LookupTableKnot uses gradation
	 * @param half <code>true</code> if this knot uses gradation, otherwise false
	 */
	public void setGradient(boolean half) {
		this.useGradation = half;
	}
	
	/**
	 * Set the green component color associated with this LookupTableKnot
	 * @param g green RGB (0 - 1.0)
	 */
	public void setGreen(double g) {
		this.gVal = (int) (g * MAX);
	}
	
	/**
	 * Set the green component color associated with this LookupTableKnot
	 * when integer values are used (0..255).
	 * @param g green RGB (0 - 255)
	 */	
	public void setGreen(int g) {
		this.gVal = g;
	}
	
	/**
	 * Set the red component color associated with this LookupTableKnot
	 * @param r red RGB (0 - 1.0)
	 */
	public void setRed(double r) {
		this.rVal = (int) (r * MAX);
	}
	
	/**
	 * Set the red component color associated with this LookupTableKnot
	 * when integer values are used (0..255).
	 * @param r red RGB (0 - 255)
	 */
	public void setRed(int r) {
		this.rVal = r;
	}
	
	/**
	 * Set the value associated with this LookupTableKnot
	 * @param val input value
	 */
	public void setVal(double val) {
		this.val = val;
	}
	
	/**
	 * Returns a string representation of the LookupTableKnot in the form
	 * <value> <red value (0-255)> <green value (0-255)> <blue value (0-255)>
	 * and <b>1</b> or <b>0</b> at the end denoting whether the knot uses
	 * gradation.
	 */
	@Override
	public String toString() {
		// Format is value, red, green, blue, then 1 or 0 for gradation, separated by spaces.
		return val + " " + rVal + " " + gVal + " " + bVal + " " + (useGradation ? "1" : "0");
	}

	@Override
	public int compareTo(LookupTableKnot otherKnot) {
		// signum maps any difference to -1, 0 or 1, so a small gap such as 0.3 is not truncated to
		// 0. A NaN difference casts to 0. Knots with equal val compare as 0 even when their colors
		// differ, so this ordering is not consistent with equals.
		return (int) Math.signum(val - otherKnot.val);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + bVal;
		result = prime * result + gVal;
		result = prime * result + rVal;
		result = prime * result + (useGradation ? 1231 : 1237);
		// Folds the 64-bit pattern into 32 bits by xoring the high and low halves, matching the
		// bitwise comparison in equals.
		long temp = Double.doubleToLongBits(val);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		LookupTableKnot other = (LookupTableKnot) obj;
		if (bVal != other.bVal)
			return false;
		if (gVal != other.gVal)
			return false;
		if (rVal != other.rVal)
			return false;
		if (useGradation != other.useGradation)
			return false;
		// Compares bit patterns, so NaN equals NaN and 0.0 differs from -0.0, consistent with
		// hashCode.
		if (Double.doubleToLongBits(val) != Double.doubleToLongBits(other.val))
			return false;
		return true;
	}

}
