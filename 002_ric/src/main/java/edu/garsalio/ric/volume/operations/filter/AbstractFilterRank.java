/*
 * Base for min, median and max rank filters of a given size, holding the volume bounds and an
 * optional progress meter for subclasses' filter() to use; toString labels the filter from its
 * rank type and size.
 */
package edu.garsalio.ric.volume.operations.filter;

import edu.garsalio.ric.mango.ProgressMeter;

public abstract class AbstractFilterRank implements Cloneable {
	protected ProgressMeter pb;
	protected int cols, rows, size, slices, timepoints, type;
	
	public static final int TYPE_MAX = 4;
	public static final int TYPE_MEDIAN = 2;
	public static final int TYPE_MIN = 1;
	
	protected AbstractFilterRank(final int type, final int size) {
		this.type = type;
		this.size = size;
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
	
	public abstract void filter(final FilterBuffer filterBuffer);
	
	public abstract int getFilterType();
	
	public int getSize() {return size;}
	
	public int getRankType() {return type;}

	public void setBounds(final int aCols, final int aRows, final int aSlices, final int aTimepoints) {
		this.cols = aCols;
		this.rows = aRows;
		this.slices = aSlices;
		this.timepoints = aTimepoints;
	}
	
	public void setProgressBar(final ProgressMeter aPb) {pb = aPb;}
	
	@Override
	public String toString() {
		// Gives for example "Median (3)" for TYPE_MEDIAN with size 3; an unrecognised type leaves
		// only "(3)".
		String string = "";
		
		if(type == TYPE_MIN) {
			string = "Min ";
		} else if(type == TYPE_MEDIAN) {
			string = "Median ";
		} else if(type == TYPE_MAX){
			string = "Max ";
		}
		
		string += "(" + size + ")";
		
		return string;
	}
}
