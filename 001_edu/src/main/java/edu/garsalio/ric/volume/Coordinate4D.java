package edu.garsalio.ric.volume;

/**
 * distance and isAllZeros ignore the series point, and the inherited setValues(Coordinate) leaves
 * it unchanged. seriesPoint and timepoint name the same value: the constructors and setValues set
 * both, and a direct write to one field leaves the other as it was.
 */
public class Coordinate4D extends Coordinate {

  public int timepoint;

  public int seriesPoint;

  public Coordinate4D(double x, double y, double z, int timepoint) {
    super(x, y, z);
    this.timepoint = timepoint;
    this.seriesPoint = timepoint;
  }

  public Coordinate4D(Coordinate coord, int timepoint) {
    super(coord);
    this.timepoint = timepoint;
    this.seriesPoint = timepoint;
  }

  public void setValues(double x, double y, double z, int timepoint) {
    super.setValues(x, y, z);
    this.timepoint = timepoint;
    this.seriesPoint = timepoint;
  }

  public int getTimepoint() {
    return timepoint;
  }

  public int getSeriesPoint() {
    return seriesPoint;
  }

}
