/*
 * Callback interface whose single method receives a finished SurfaceStatistic object.
 */
package edu.garsalio.ric.visualization.surface.measurement;

public interface SurfaceStatisticListener {

  public void calculationFinished(SurfaceStatistic statistic);
}
