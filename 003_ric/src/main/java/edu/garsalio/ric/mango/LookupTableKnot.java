/*
 * Holds one lookup-table knot: a position val, red, green and blue stored as ints on a 0 to MAX
 * scale, and a gradation flag; it can be cloned and written out as one text line.
 */
package edu.garsalio.ric.mango;

public class LookupTableKnot implements Cloneable {
	
	protected double val;
	protected int rVal;
	protected int gVal;
	protected int bVal;
	
	// whether this knot uses gradation
	protected boolean useGradation;
	
	public static final int MAX = 255;
	
	
	// constructors
	
	public LookupTableKnot(double percent, double valR, double valG, double valB, boolean useGradient) {
		val = percent;
		// Fractions are scaled by MAX and truncated, so 0.5 becomes 127, not 128.
		rVal = (int) (valR * MAX);
		gVal = (int) (valG * MAX);
		bVal = (int) (valB * MAX);
		
		useGradation = useGradient;
	}
	
	/**
	 * Takes components already on the 0 to MAX scale and leaves useGradation false.
	 */
	public LookupTableKnot(double percent, int valR, int valG, int valB) {
		val = percent;
		rVal = valR;
		gVal = valG;
		bVal = valB;
	}
	
	public LookupTableKnot() {}
	
	
	// public methods
	
	@Override
	public Object clone() {
		Object ob = null;
		
		try {
			ob = super.clone();
		} catch (Exception ex) {}
		
		return ob;
	}
	
	public void setVal(double aVal) {
		val = aVal;
	}
	
	public void setRed(double aVal) {
		rVal = (int) (aVal * MAX);
	}
	
	public void setRed(int aVal) {
		rVal = aVal;
	}
	
	public void setGreen(double aVal) {
		gVal = (int) (aVal * MAX);
	}
	
	public void setGreen(int aVal) {
		gVal = aVal;
	}
	
	public void setBlue(double aVal) {
		bVal = (int) (aVal * MAX);
	}
	
	public void setBlue(int aVal) {
		bVal = aVal;
	}
	
	public void setGradient(boolean useGradient) {
		useGradation = useGradient;
	}
	
	@Override
	public String toString() {
		// Space-separated, with the flag written as 1 or 0, e.g. "0.5 127 0 255 1".
		return "" + val + " " + rVal + " " + gVal + " " + bVal + " " + (useGradation ? "1" : "0");
	}	
}
