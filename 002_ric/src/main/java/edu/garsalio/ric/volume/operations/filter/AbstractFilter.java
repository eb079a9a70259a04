/*
 * Base type for named convolution filters, holding the name, normalize flag and volume extent,
 * plus getWeight for rescaling kernel taps at the data edges. Subclasses implement filter() and
 * describe their kernel. Ordering, equality and hashing rest on the name (equality also needs the
 * same class), so FilterManager's sorted set treats same-named filters as one entry.
 */
package edu.garsalio.ric.volume.operations.filter;

import edu.garsalio.ric.mango.components.MangoNumberFormatter;
import edu.garsalio.ric.mango.viewerslice.VolumeManager;

public abstract class AbstractFilter implements Cloneable, Comparable<Object> {
	/**
	 * Set only through setAsNonEditable; FilterManager uses it to keep built-in filters from being
	 * replaced.
	 */
	private boolean nonEditable;
	protected VolumeManager volumeManager;
	protected String name;
	protected boolean normalize;
	protected int cols, rows, slices, timepoints;
	
	public static final MangoNumberFormatter FORMATTER = new MangoNumberFormatter(1);
	
	public static final int TYPE_SLICE = 2;
	public static final int TYPE_TIME = 1;
	public static final int TYPE_VOLUME = 4;
	
	/**
	 * Weight of kernel tap dataIndex for a sample at index on an axis of length samples. Near an
	 * edge, only taps that land inside the data are kept, each divided by their sum. For example,
	 * a 5-tap all-ones kernel at index 0 gives start 2 and sum 3, so taps 0 and 1 get 0 and taps 2
	 * to 4 get 1/3. At index 9 of length 10, end is 3, so taps 0 to 2 share the weight. Interior
	 * taps come back unscaled.
	 */
	protected static float getWeight(int index, int length, final float[] data, final int dataIndex) {
		final int filterHalfSize = data.length / 2;
		float weight = 0.0f;
		
		if(index < filterHalfSize) {
			final int start = filterHalfSize - index;
			float sum = 0.0f;
			for(int ctr = start; ctr < data.length; ctr++) sum += data[ctr];
			if(dataIndex >= start) {
				weight = data[dataIndex] / sum;
			} else {
				weight = 0;
			}
			
		} else if(index >= length - filterHalfSize) {
			final int end = data.length - (filterHalfSize - (length - index - 1));
			float sum = 0.0f;
			for(int ctr = 0; ctr < end; ctr++) sum += data[ctr];
			if(dataIndex < end) {
				weight = data[dataIndex] / sum;
			} else {
				weight = 0;
			}
			
		} else {
			weight = data[dataIndex];
		}
		
		// A zero edge sum yields NaN or infinity, which becomes 0.
		if(Float.isNaN(weight) || Float.isInfinite(weight)) weight = 0.f;
		
		return weight;
	}
	
	protected AbstractFilter(final String name, final boolean normalize) {
		this.name = name;
		this.normalize = normalize;
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
	
	@Override
	public int compareTo(final Object obj) {
		// Ordering by name is what lets FilterManager's TreeSet find filters by name; a non-filter
		// argument throws ClassCastException.
		if(obj instanceof AbstractFilter) {
			return this.name.compareTo(((AbstractFilter) obj).getName());
		}
		throw new ClassCastException();
	}
	
	@Override
	public boolean equals(final Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;
		AbstractFilter other = (AbstractFilter) obj;
		if (name == null) {
			if (other.name != null) return false;
		} else if (!name.equals(other.name)) return false;
		return true;
	}
	
	public abstract void filter(final FilterBuffer filterBuffer);
	public abstract Object getFullFilterArray();
	public String getName() {return name;}
	public abstract int getNumDimensions();
	public abstract int getSize();
	public abstract String getStringFormattedFilter();
	public abstract int getType();
	public abstract String getTypeAsString();
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		return result;
	}
	public abstract boolean isFormula();
	public boolean isNonEditable() {return nonEditable;}
	public boolean isNormalize() {return normalize;}
	public abstract boolean isSeparable();
	public abstract void normalize();
	
	/**
	 * Stores the image extent for subclasses to read when filtering.
	 */
	public void setBounds(final int aCols, final int aRows, final int aSlices, final int aTimepoints) {
		this.cols = aCols;
		this.rows = aRows;
		this.slices = aSlices;
		this.timepoints = aTimepoints;
	}
	
	public void setName(final String aName) {
		this.name = aName;
	}
	
	@Override
	public String toString() {return name;}
	
	protected void setAsNonEditable() {nonEditable = true;}
	
	public void setUser(final VolumeManager user) {
		volumeManager = user;
	}
}
