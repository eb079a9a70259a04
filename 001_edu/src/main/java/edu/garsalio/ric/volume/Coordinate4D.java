package edu.garsalio.ric.volume;

/**
 * distance and isAllZeros ignore timepoint, and the inherited setValues(Coordinate) leaves it
 * unchanged.
 */
public class Coordinate4D extends Coordinate {

  public int timepoint;

  public Coordinate4D(double x, double y, double z, int timepoint) {
    super(x, y, z);
    this.timepoint = timepoint;
  }

  public Coordinate4D(Coordinate coord, int timepoint) {
    super(coord);
    this.timepoint = timepoint;
  }

  public void setValues(double x, double y, double z, int timepoint) {
    super.setValues(x, y, z);
    this.timepoint = timepoint;
  }

  public int getTimepoint() {
    return timepoint;
  }

}
