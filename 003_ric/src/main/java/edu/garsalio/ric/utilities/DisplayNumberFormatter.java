package edu.garsalio.ric.utilities;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * This class is used to format numbers destined for display in an app
 * 
 */
public class DisplayNumberFormatter {

	private DecimalFormat valueFormat;
	private DecimalFormat scientificNotationFormat;
	/**
	 * A type other than the four constants leaves both formats null, and format then returns
	 * Double.toString of the value.
	 */
	private int type;

	public static final int SHORT = 0;
	public static final int LONG = 1;
	public static final int FIXED = 2;
	public static final int TRANSFORM = 3;

	public DisplayNumberFormatter() {
		this(SHORT, false);
	}

	public DisplayNumberFormatter(int aType) {
		this(aType, false);
	}

	public DisplayNumberFormatter(int aType, boolean showDecimalAlways) {

		type = aType;
		if (type == LONG) {
			valueFormat = new DecimalFormat("0.#####", new DecimalFormatSymbols(Locale.US));
			valueFormat.setDecimalSeparatorAlwaysShown(showDecimalAlways);
			scientificNotationFormat = new DecimalFormat("0.000E0",new DecimalFormatSymbols(Locale.US));
		}
		else if (type == SHORT) {
			valueFormat = new DecimalFormat("0.###", new DecimalFormatSymbols(Locale.US));
			valueFormat.setDecimalSeparatorAlwaysShown(showDecimalAlways);
			scientificNotationFormat = new DecimalFormat("0.0E0",new DecimalFormatSymbols(Locale.US));
		}
		else if (type == FIXED) {
			valueFormat = new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.US));
			valueFormat.setDecimalSeparatorAlwaysShown(showDecimalAlways);
			scientificNotationFormat = new DecimalFormat("0.0E0",new DecimalFormatSymbols(Locale.US));
		}
		else if (type == TRANSFORM) {
			valueFormat = new DecimalFormat("0.0000", new DecimalFormatSymbols(Locale.US));
			// TRANSFORM always shows the decimal point, whatever showDecimalAlways says.
			valueFormat.setDecimalSeparatorAlwaysShown(true);
			scientificNotationFormat = new DecimalFormat("0.000E0",new DecimalFormatSymbols(Locale.US));
		}
	}

	public String format(double value) {
		
		String text = "" + value;
		int count = countAlphaNumericNegativeChars(text);
		
		if(Double.isInfinite(value)) {
			text = "Infinity";
		}
		else if(Double.isNaN(value)) {
			text = "NaN";
		}
		else if (type == LONG) {
			if ((value > 9999999) || (value < -999999)) {

				// if the value > 9999999 or < -999999 turn it into scientific notation
				text = scientificNotationFormat.format(value);
				// A one-digit exponent starts at length-2. A longer exponent costs one fraction
				// digit, so 1.235E10 becomes 1.23E10.
				if (text.indexOf("E") != (text.length() - 2)) {
					text = text.substring(0, (text.indexOf("E")) - 1) + text.substring(text.indexOf("E"));
				}
				// This drops a point left standing directly before the E.
				if (text.indexOf(".E") != -1) {
					text = text.substring(0, text.indexOf(".")) + text.substring(text.indexOf("E"));
				}
			}
			else {
				// format the value
				text = valueFormat.format(value);

				// make sure not too many alphanumericchars for space available
				count = countAlphaNumericNegativeChars(text);
				// The text is cut by position to 7 characters, which truncates rather than rounds,
				// and a trailing point is dropped. For example, 123456.789 becomes 123456.
				if (count > 7) {
					text = text.substring(0, 7);
					if (text.charAt(6) == '.') {
						text = text.substring(0, 6);
					}
				}
			}
		}
		else if (type == TRANSFORM) {
			if(value == 0) {
				text = "0";
			}
			else if((value < .1) & (value > -.1)) {
				text = scientificNotationFormat.format(value);
			}
			else {
				text = "" + roundToSignificantFigures(value, 4);
			}
		}
		else if (type == SHORT) {
			if ((value > 99999) || (value < -9999)) {

				// if the value > 99999 or < -9999 turn it into scientific notation,
				// dropping the decimal digits when the exponent has more than one digit
				text = scientificNotationFormat.format(value);
				// For example, 1.2E10 becomes 1E10, while 1.2E5 is kept as is.
				if (text.indexOf("E") != (text.length() - 2)) {
					text = text.substring(0, text.indexOf(".")) + text.substring(text.indexOf("E"));
				}
			}
			else {
				// format the value
				text = valueFormat.format(value);

				// make sure not too many alphanumericchars for space available
				count = countAlphaNumericNegativeChars(text);
				// The point is not counted, but the cut is by position. For example, 1234.567
				// counts 7 and becomes 1234, and 123.456 becomes 123.4.
				if (count > 5) {
					text = text.substring(0, 5);
					if (text.charAt(4) == '.') {
						text = text.substring(0, 4);
					}
				}
			}
		}
		else if (type == FIXED) {
			if ((value > 9999) || (value < -999)) {

				// if the value > 9999 or < -999 turn it into scientific notation
				text = scientificNotationFormat.format(value);
				if (text.indexOf("E") != (text.length() - 2)) {
					text = text.substring(0, text.indexOf(".")) + text.substring(text.indexOf("E"));
				}
			}
			else {
				// format the value
				text = valueFormat.format(value);

				// make sure not too many alphanumericchars for space available
				count = countAlphaNumericNegativeChars(text);
				// For example, 1234.5 formats as 1234.50, counts 6 and is cut to 1234.
				if (count > 5) {
					text = text.substring(0, 5);
					if (text.charAt(4) == '.') {
						text = text.substring(0, 4);
					}
				}
			}
		}

		return text;

	}

	private static int countAlphaNumericNegativeChars(String aLabel) {

		int count = 0;
		int length = aLabel.length();
		char current;
		for (int ctr = 0; ctr < length; ctr++) {
			current = aLabel.charAt(ctr);
			if ((Character.isLetterOrDigit(current)) || (current == '-')) {
				count++;
			}
		}
		return count;
	}

	/**
	 * This method rounds to the specified number of significant digits
	 * 
	 * @return the rounded double based on significant digits
	 */
	public static double roundToSignificantFigures(double num, int n) {
		// Zero is handled first because log10(0) is negative infinity.
		if (num == 0) {
			return 0;
		}

		// Example with 123.456 and n of 4: d is 3 and power is 1, round(1234.56) is 1235, and the
		// result is 123.5.
		double d = Math.ceil(Math.log10(num < 0 ? -num : num));
		int power = n - (int) d;

		double magnitude = Math.pow(10, power);
		long shifted = Math.round(num * magnitude);
		return shifted / magnitude;
	}

}
