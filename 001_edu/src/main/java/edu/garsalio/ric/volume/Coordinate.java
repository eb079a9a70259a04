/*
 * Stores a point both as doubles and as int copies truncated toward zero; each setValues call
 * writes all six fields together, while direct writes to the public fields can leave the two forms
 * out of step, and distance and isAllZeros read only the doubles.
 */
package edu.garsalio.ric.volume;

public class Coordinate {

  public double xDbl;
  public double yDbl;
  public double zDbl;
  public int xInt;
  public int yInt;
  public int zInt;

  public static final int COORDINATE_TYPE_INDEX = 0;
  public static final int COORDINATE_TYPE_MM = 2;
  public static final int COORDINATE_TYPE_WORLD = 4;
  public static final int COORDINATE_TYPE_ATLAS = 8;

  public Coordinate() {

  }

  public Coordinate(Coordinate coord) {
    setValues(coord);
  }

  public Coordinate(double x, double y, double z) {
    setValues(x, y, z);
  }

  public void setValues(double x, double y, double z) {
    xDbl = x;
    yDbl = y;
    zDbl = z;

    // The casts truncate toward zero, so 2.9 stores 2 and -1.7 stores -1.
    xInt = (int) x;
    yInt = (int) y;
    zInt = (int) z;
  }

  public void setValues(Coordinate coord) {
    xDbl = coord.xDbl;
    yDbl = coord.yDbl;
    zDbl = coord.zDbl;

    xInt = coord.xInt;
    yInt = coord.yInt;
    zInt = coord.zInt;
  }

  public boolean isAllZeros() {
    return (xDbl == 0 && yDbl == 0 && zDbl == 0);
  }

  /**
   * Euclidean distance on the double fields; from (0,0,0) to (3,4,12) it is sqrt(9 + 16 + 144) =
   * 13.
   */
  public double distance(Coordinate target) {
    double x1 = xDbl;
    double y1 = yDbl;
    double z1 = zDbl;

    double x2 = target.xDbl;
    double y2 = target.yDbl;
    double z2 = target.zDbl;

    double d = 0;

    x1 = x1 - x2;
    y1 = y1 - y2;
    z1 = z1 - z2;
    x1 *= x1;
    y1 *= y1;
    z1 *= z1;

    d = Math.sqrt(x1 + y1 + z1);

    return d;
  }

  public String toString() {
    return "Coordinate (X:" + xDbl + "  Y:" + yDbl + "  Z:" + zDbl + ") ";
  }

}
