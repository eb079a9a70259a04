package edu.garsalio.ric.mango.viewersurface.operations.measurement;

import edu.garsalio.ric.mango.viewersurface.core.CompositeSurface;
import edu.garsalio.ric.volume.Analysis;

/**
 * This will return stat values and objects of interest for a given calculation
 */
public interface SurfaceStatistic {

	/**
	 * @return returns the current stat analysis object
	 */
	Analysis getVisibleSurfaceStat();

	/**
	 * @return returns the composite surface that will be displayed
	 */
	CompositeSurface getSurface();

	/**
	 * @return returns the current cut away stat, or null if cut away stats
	 *         are not tracked
	 */
	Analysis getCutAwaySurfaceStat();
}
