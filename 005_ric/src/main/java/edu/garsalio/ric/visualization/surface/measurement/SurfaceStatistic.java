/*
 * Declares a statistic as a double result paired with a String label.
 */
package edu.garsalio.ric.visualization.surface.measurement;

public interface SurfaceStatistic {
  public double getResult();

  public String getLabel();
}
