/*
 * Holds a TIFF rational as a numerator and a denominator, and gives its quotient as a double.
 */
package edu.garsalio.ric.volume.formats.tiff;

public class Rational {

  private final Long denominator;

  private final Long numerator;

  /**
   * Creates a new instance of Rational
   */
  protected Rational (final Long num, final Long den){

    numerator = num;
    denominator = den;
  }


  public double getDividend() {
    // Dividing as a double keeps the fraction, so 1 / 3 gives about 0.333 instead of 0.
    return numerator/(double) denominator;
  }

  @Override
  public String toString() {
    return "" + numerator + " / " + denominator;
  }
}
