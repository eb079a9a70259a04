package edu.garsalio.ric.filter;

import edu.garsalio.ric.utilities.ProgressBar;

/**
 * Abstract class for image rank (non-linear) filter operations (minimum, median, and maximum).
 */
public abstract class FilterRank implements Cloneable {
	
	// Various member fields.
	protected FilterUser user;
	protected ProgressBar pb;
	
	protected int cols;
	protected int rows;
	protected int slices;
	protected int timepoints;
	
	protected int type;
	protected int size;
	
	protected boolean beingKilled;
	
	/** Constructor with given type and size. */
	public FilterRank(int type, int size) {
		this.type = type;
		this.size = size;
	}
	
	/** Returns a shallow clone of this object. */
	public Object clone() throws CloneNotSupportedException {
		// Shallow: the clone shares the user and progress bar with the original.
		return super.clone();
	}
	
	/** Filters the given FilterBuffer. */
	public abstract void filter(FilterBuffer fbuf) throws FilterOperationKilledException;
	
	/** Sets the volume bounds. */
	public void setBounds(int cols, int rows, int slices, int timepoints) {
		this.cols = cols;
		this.rows = rows;
		this.slices = slices;
		this.timepoints = timepoints;
	}
	
	/** Sets a progress bar reference. */
	public void setProgressBar(ProgressBar pb) {
		this.pb = pb;
	}
	
	/** Sets current filter as being killed. */
	public void setAsBeingKilled() {
		// One-way: nothing in this class clears the flag.
		beingKilled = true;
	}
	
	/** Sets a filter user, if available. */
	public void setUser(FilterUser user) {
		this.user = user;
	}
	
	/** ToString method. */
	public String toString() {
		// For example, type 2 with size 3 gives "Median (3)". An unknown type gives only "(3)".
		String s = "";
		if (type == TYPE_MIN) {
			s = "Min ";
		} else if (type == TYPE_MEDIAN) {
			s = "Median ";
		} else if (type == TYPE_MAX) {
			s = "Max ";
		}
		return s + "(" + size + ")";
	}
	
	/**
	 * The type values are distinct single bits (1, 2, 4).
	 */
	public static final int TYPE_MIN = 1;		// Minimum filter.
	public static final int TYPE_MEDIAN = 2;	// Median filter.
	public static final int TYPE_MAX = 4;		// Maximum filter.
	
}
