package edu.garsalio.ric.utilities;

public final class MathUtilities {

	/**
	 * The relative tolerance of essentiallyEqual.
	 */
	private static final double EPSILON = 1e-6;

	private MathUtilities() {
	}

	/**
	 * Equal values, infinities of the same sign included, always match. Otherwise the difference
	 * must be within EPSILON of the smaller magnitude, so 0 never matches a non-zero value such as
	 * Float.MIN_VALUE, and NaN matches nothing.
	 */
	public static boolean essentiallyEqual(double a, double b) {
		return a == b || Math.abs(a - b) <= Math.min(Math.abs(a), Math.abs(b)) * EPSILON;
	}

	/**
	 * The same as essentiallyEqual, except that NaN matches NaN, as Double.compare treats it.
	 * Suits equals methods, which must find a value equal to itself.
	 */
	public static boolean essentiallyEqual2(double a, double b) {
		return Double.compare(a, b) == 0 || essentiallyEqual(a, b);
	}

	/**
	 * Squares, the power nearly all callers ask for, are a single multiplication.
	 */
	public static double pow(double base, double exponent) {
		if (exponent == 2.0)
			return base * base;
		else
			return Math.pow(base, exponent);
	}

}
