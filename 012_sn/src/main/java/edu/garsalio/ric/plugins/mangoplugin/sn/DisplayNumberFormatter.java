/*
 * Formats doubles as short display strings whose width is capped by a style constant. The
 * constructor builds a plain pattern and a scientific pattern for the style, both with US symbols
 * so the separator is always '.'. format() picks one by value range, then trims the result. For
 * TRANSFORM, format() does not use the plain pattern: it rounds to four significant figures
 * through roundToSignificantFigures. A type other than the four constants leaves both patterns
 * null, and format() returns Double.toString's text.
 */
package edu.garsalio.ric.plugins.mangoplugin.sn;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Converts doubles to strings using standard number formatting techniques and
 * formats them consistently for display.
 */

public class DisplayNumberFormatter {
	private DecimalFormat valueFormat;
	private DecimalFormat scientificNotationFormat;
	private final int type;

	public static final int SHORT = 0;
	public static final int LONG = 1;
	public static final int FIXED = 2;
	public static final int TRANSFORM = 3;

	public DisplayNumberFormatter() {
		// Default constructor is short format
		this(SHORT, false);
	}

	public DisplayNumberFormatter(int type) {
		this(type, false);
	}

	/**
	 * With showDecimalPlaceInWholeNumber, plain output for whole numbers keeps a trailing point,
	 * for example "5." instead of "5". TRANSFORM always turns it on.
	 */
	public DisplayNumberFormatter(int typeToUse, boolean showDecimalPlaceInWholeNumber) {
		this.type = typeToUse;
		if (this.type == LONG) {
			valueFormat = new DecimalFormat("0.#####", new DecimalFormatSymbols(Locale.US));
			valueFormat.setDecimalSeparatorAlwaysShown(showDecimalPlaceInWholeNumber);
			scientificNotationFormat = new DecimalFormat("0.000E0", new DecimalFormatSymbols(Locale.US));
		} else if (this.type == SHORT) {
			valueFormat = new DecimalFormat("0.###", new DecimalFormatSymbols(Locale.US));
			valueFormat.setDecimalSeparatorAlwaysShown(showDecimalPlaceInWholeNumber);
			scientificNotationFormat = new DecimalFormat("0.0E0", new DecimalFormatSymbols(Locale.US));
		} else if (this.type == FIXED) {
			valueFormat = new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.US));
			valueFormat.setDecimalSeparatorAlwaysShown(showDecimalPlaceInWholeNumber);
			scientificNotationFormat = new DecimalFormat("0.0E0", new DecimalFormatSymbols(Locale.US));
		} else if (this.type == TRANSFORM) {
			valueFormat = new DecimalFormat("0.0000", new DecimalFormatSymbols(Locale.US));
			valueFormat.setDecimalSeparatorAlwaysShown(true);
			scientificNotationFormat = new DecimalFormat("0.000E0", new DecimalFormatSymbols(Locale.US));
		}
	}

	public String format(double value) {
		String valueString = "" + value;
		int charCount = countAlphaNumericNegativeChars(valueString);
		// Both signs of infinity print as "Infinity".
		if (Double.isInfinite(value)) {
			valueString = "Infinity";
		} else if (Double.isNaN(value)) {
			valueString = "NaN";
		} else {
			if (this.type == LONG) {
				// Scientific is used above 9,999,999 or below -999,999. 12345678 gives "1.235E7".
				// A two-digit exponent loses one mantissa digit to keep the width: 1.5e12 goes
				// from "1.500E12" to "1.50E12".
				if (value > 9999999.0 || value < -999999.0) {
					valueString = scientificNotationFormat.format(value);
					// multi-digit exponent: drop the last mantissa digit
					if (valueString.indexOf("E") != (valueString.length() - 2)) {
						valueString = valueString.substring(0, valueString.indexOf("E") - 1) + valueString
						        .substring(valueString.indexOf("E"));
					}
					// drop a dangling decimal point before the exponent
					if (valueString.indexOf(".E") != -1) {
						valueString = valueString.substring(0, valueString.indexOf(".")) + valueString
						        .substring(valueString.indexOf("E"));
					}
				} else {
					// The cut is by characters including '.', and it truncates rather than rounds.
					// 123456.78 becomes "123456." and then loses the dangling point, giving
					// "123456". 123.456789 becomes "123.456".
					valueString = valueFormat.format(value);
					charCount = countAlphaNumericNegativeChars(valueString);
					if (charCount > 7) {
						valueString = valueString.substring(0, 7);
						if (valueString.charAt(7 - 1) == '.') {
							valueString = valueString.substring(0, 7 - 1);
						}
					}
				}

			} else if (this.type == TRANSFORM) {
				if (value == 0.0) {
					valueString = "0";
				} else {
					// For a nonzero magnitude below 0.1, the output is scientific, for example
					// 0.01234 gives "1.234E-2". Otherwise the value is rounded to 4 significant
					// figures and printed by Double.toString: 123.456 gives "123.5".
					boolean condition = (value < 0.1) & (value > -0.1);
					if (condition) {
						valueString = scientificNotationFormat.format(value);
					} else {
						valueString = "" + roundToSignificantFigures(value, 4);
					}
				}

			} else if (this.type == SHORT) {
				// Scientific is used above 99,999 or below -9,999 with one fraction digit. A
				// two-digit exponent cuts the whole fraction without rounding: 1.5e12 gives
				// "1E12".
				if (value > 99999.0 || value < -9999.0) {
					valueString = scientificNotationFormat.format(value);
					// multi-digit exponent: drop the mantissa's fraction
					if (valueString.indexOf("E") != (valueString.length() - 2)) {
						valueString = valueString.substring(0, valueString.indexOf(".")) + valueString
						        .substring(valueString.indexOf("E"));
					}
				} else {
					// A string with more than 5 letters, digits or minus signs is cut to its first
					// 5 characters. 1234.5678 gives "1234.568", then "1234.", then "1234". -123.45
					// gives "-123".
					valueString = valueFormat.format(value);
					charCount = countAlphaNumericNegativeChars(valueString);
					if (charCount > 5) {
						valueString = valueString.substring(0, 5);
						if (valueString.charAt(5 - 1) == '.') {
							valueString = valueString.substring(0, 5 - 1);
						}
					}
				}
			} else if (this.type == FIXED) {
				// The plain form keeps two decimals, but the 5-character cut can drop them: 999.5
				// stays "999.50", while 1234.5 ends as "1234".
				if (value > 9999.0 || value < -999.0) {
					valueString = scientificNotationFormat.format(value);
					// multi-digit exponent: drop the mantissa's fraction
					if (valueString.indexOf("E") != (valueString.length() - 2)) {
						valueString = valueString.substring(0, valueString.indexOf(".")) + valueString
						        .substring(valueString.indexOf("E"));
					}
				} else {
					valueString = valueFormat.format(value);
					charCount = countAlphaNumericNegativeChars(valueString);
					if (charCount > 5) {
						valueString = valueString.substring(0, 5);
						if (valueString.charAt(5 - 1) == '.') {
							valueString = valueString.substring(0, 5 - 1);
						}
					}
				}
			}
		}

		return valueString;
	}

	/**
	 * Only letters, digits and '-' count, so the decimal point does not use up the width limit.
	 */
	private static int countAlphaNumericNegativeChars(String valueString) {
		int charCount = 0;
		int length = valueString.length();
		for (int i = 0; i < length; i++) {
			char c = valueString.charAt(i);
			if (Character.isLetterOrDigit(c) || c == '-') {
				charCount++;
			}
		}

		return charCount;
	}

	/**
	 * Returns the specified value rounded to the specified number of
	 * significant figures.
	 * 
	 * @param value
	 *            the value to round
	 * @param sigFigs
	 *            the number of significant figures to retain.
	 * @return the rounded value.
	 */
	public static double roundToSignificantFigures(double value, int sigFigs) {
		if (value == 0D) {
			return 0D;
		}
		double absValue = (value < 0D) ? -value : value;
		// power is sigFigs minus the number of integer digits. For 0.012345 with 4 figures: log10
		// is -1.9, ceil is -1, power is 5, 1234.5 rounds to 1235, and the result is 0.01235.
		double d = sigFigs - Math.ceil(Math.log10(absValue));
		int power = (int) d;
		double magnitude = Math.pow(10, power);
		double shifted = Math.round(value * magnitude);
		return shifted / magnitude;
	}
}
