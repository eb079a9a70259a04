package edu.garsalio.ric.mango.viewersurface.operations.measurement;

/**
 * Receives a finished SurfaceStatistic. When the flag is false, cut-away stats were not
 * calculated.
 */
public interface SurfaceStatisticListener {

	/**
	 * Call this when the stats are finished
	 *
	 * @param ss
	 *            the surface statistic you are listening to
	 * @param areCutAwayStatsCalcuated
	 *            true if cut away stats are calculated
	 */
	void calculationFinished(SurfaceStatistic ss,
			boolean areCutAwayStatsCalcuated);

}
