package edu.garsalio.ric.filter;

import edu.garsalio.ric.utilities.DisplayNumberFormatter;
import edu.garsalio.ric.utilities.ProgressBar;

/**
 * Abstract class for image filter operations.
 */
public abstract class Filter implements Cloneable, Comparable<Object> {
	
	// Various member fields.
	protected FilterUser user;
	protected ProgressBar pb;
	
	protected String name;
	
	protected boolean normalize;
	protected boolean nonEditable;
	/**
	 * Once set, nothing in this class clears it, so a killed filter stays killed.
	 */
	protected boolean beingKilled;
	
	protected int cols;
	protected int rows;
	protected int slices;
	protected int timepoints;
	
	/**
	 * Shared by every filter instance, including those of subclasses.
	 */
	protected static final DisplayNumberFormatter formatter = new DisplayNumberFormatter(1);
	
	/** Constructor with given name and normalize options. */
	public Filter(String name, boolean normalize) {
		this.name = name;
		this.normalize = normalize;
	}
	
	/** Returns a shallow clone of this object. */
	public Object clone() throws CloneNotSupportedException {
		// Shallow: the clone shares user, progress bar and any arrays a subclass holds with the
		// original.
		return super.clone();
	}
	
	/** Method for testing object equality. */
	public boolean equals(Object o) {
		// Equality depends on the name only, so filters of different types with the same name are
		// equal. The other filter's name must not be null.
		if (o instanceof Filter && ((Filter)o).getName().equals(name))
			return true;
		else
			return false;
	}
	
	/** Comparable method. */
	public int compareTo(Object o) {
		// Orders by name, which matches equals. Any other type throws ClassCastException, as
		// Comparable allows.
		if (o instanceof Filter)
			return name.compareTo(((Filter)o).getName());
		else
			throw new ClassCastException();
	}
	
	/** Filters the given FilterBuffer. */
	public abstract void filter(FilterBuffer fbuf) throws FilterOperationKilledException;
	
	/** Returns the full filter array. */
	public abstract Object getFullFilterArray();
	
	/** Normalizes the filter. */
	public abstract void normalize();
	
	/** Returns filter as String formatted for output. */
	public abstract String getStringFormattedFilter();
	
	/** Returns true if this filter is a formula. */
	public abstract boolean isFormula();
	
	/** Returns true if this filter is separable. */
	public abstract boolean isSeparable();
	
	/** Returns the type of filter. */
	public abstract int getType();
	
	/** Returns the type of the filter as String. */
	public abstract String getTypeAsString();
	
	/** Returns the filter size. */
	public abstract int getSize();
	
	/** Returns the number of dimensions in the filter. */
	public abstract int getNumDimensions();
	
	/** Returns true if this filter should be normalized. */
	public boolean isNormalize() {
		return normalize;
	}
	
	/** Returns true if this filter is non-editable. Default is false. */
	public boolean isNonEditable() {
		return nonEditable;
	}
	
	/** Sets this filter as non-editable. Default is false. */
	public void setAsNonEditable() {
		// One-way: no method here makes a filter editable again.
		nonEditable = true;
	}
	
	/** Sets the volume bounds. */
	public void setBounds(int cols, int rows, int slices, int timepoints) {
		this.cols = cols;
		this.rows = rows;
		this.slices = slices;
		this.timepoints = timepoints;
	}
	
	/** Returns the filter name. */
	public String getName() {
		return name;
	}
	
	/** Sets the name of the filter. */
	public void setName(String name) {
		this.name = name;
	}
	
	/** ToString method. */
	public String toString() {
		return name;
	}
	
	/** Sets current filter as being killed. */
	public void setAsBeingKilled() {
		beingKilled = true;
	}
	
	/** Sets a filter user, if available. */
	public void setUser(FilterUser user) {
		this.user = user;
	}
	
	/** Sets an associated progress bar. */
	public void setProgressBar(ProgressBar pb) {
		this.pb = pb;
	}
	
	/**
	 * The type values are distinct single bits (1, 2, 4).
	 */
	public static final int TYPE_TIME = 1;			// Filter in time direction.
	public static final int TYPE_SLICE = 2;			// Filter in slice direction.
	public static final int TYPE_VOLUME = 4;		// Filter within volume, in 2D or 3D.
	
}
