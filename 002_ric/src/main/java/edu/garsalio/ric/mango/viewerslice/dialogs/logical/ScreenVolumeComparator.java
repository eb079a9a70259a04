package edu.garsalio.ric.mango.viewerslice.dialogs.logical;

import edu.garsalio.ric.volume.Volume;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Orders volumes by a string made of image file, timepoint count, series offset and offset range.
 * Volumes equal on all four count as the same.
 */
public class ScreenVolumeComparator implements Comparator<Volume>,Serializable
{
	// Constants
	private static final long serialVersionUID = 1L;
	
	// Overrides
	@Override
	public int compare(Volume obA, Volume obB) {
		// converts both to Strings
		String stringA =
				obA.getImageFile().toString() + "|" +
				obA.getNumTimepoints() + "|" +
				obA.getSeriesOffset() + "|" +
				obA.getSeriesOffsetRange();
		String stringB =
				obB.getImageFile().toString() + "|" +
				obB.getNumTimepoints() + "|" +
				obB.getSeriesOffset() + "|" +
				obB.getSeriesOffsetRange();
		return stringA.compareTo(stringB);
	}
	
	/**
	 * All instances are equal, so a constant hash is consistent with equals.
	 */
	@Override
	public int hashCode() {
		// Do not even use this!
		return 0;
	}
	
	@Override
	public boolean equals(Object ob) {
		// Not meant to be used as an object.
		return (ob instanceof ScreenVolumeComparator);
	}
}
