package edu.garsalio.ric.utilities;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/** <p>Formats numbers for compact display, switching to scientific
    notation when a value has too many digits.</p>
*/
public class DisplayNumberFormatter {
    private DecimalFormat valueFormat;
    private DecimalFormat scientificNotationFormat;
    private int type;

    public static final int SHORT = 0;
    public static final int LONG = 1;
    public static final int FIXED = 2;

    /** Constructor for DisplayNumberFormatter using the SHORT format
     */
    public DisplayNumberFormatter() {
        this(SHORT, false);
    }
    /** Constructor for DisplayNumberFormatter
    @param type SHORT, LONG or FIXED
     */
    public DisplayNumberFormatter(int type) {
        this(type, false);
    }
    /** Constructor for DisplayNumberFormatter
    @param type SHORT, LONG or FIXED
    @param decimalSeparatorAlwaysShown whether the decimal point should always
     be shown
     */
    public DisplayNumberFormatter(int type, boolean decimalSeparatorAlwaysShown) {
        this.type  = type;

        if (this.type == LONG) {
            // Locale.US symbols keep '.' as the decimal separator whatever the default locale is.
            // format() searches the text for "." and "E".
            valueFormat = new DecimalFormat("0.#####",new DecimalFormatSymbols(Locale.US));
            valueFormat.setDecimalSeparatorAlwaysShown(decimalSeparatorAlwaysShown);
            scientificNotationFormat = new DecimalFormat("0.000E0",new DecimalFormatSymbols(Locale.US));
        }
        else if (this.type == SHORT) {
            valueFormat = new DecimalFormat("0.###",new DecimalFormatSymbols(Locale.US));
            valueFormat.setDecimalSeparatorAlwaysShown(decimalSeparatorAlwaysShown);
            scientificNotationFormat = new DecimalFormat("0.0E0",new DecimalFormatSymbols(Locale.US));
        }
        else if (type == FIXED) {
            valueFormat = new DecimalFormat("0.00",new DecimalFormatSymbols(Locale.US));
            valueFormat.setDecimalSeparatorAlwaysShown(decimalSeparatorAlwaysShown);
            scientificNotationFormat = new DecimalFormat("0.0E0",new DecimalFormatSymbols(Locale.US));
        }
    }

    public String format(double value) {
        // If type is none of SHORT, LONG or FIXED, this Double.toString text is what gets
        // returned.
        String numFurm = value+"";
        countAlphaNumericNegativeChars(numFurm);

        if (Double.isInfinite(value)) {
            numFurm = "Infinity";
        }
        else if (Double.isNaN(value)) {
            numFurm = "NaN";
        }
        else if (type == LONG) {
            // Allows up to 7 digits for positive values and 6 digits plus the minus sign for
            // negative ones, so both fit the 7-character limit below.
            if (value > 9999999 || value < -999999) {
                // too many digits, so use scientific notation
                numFurm = scientificNotationFormat.format(value);

                // The mantissa always has three decimals. With a two-character exponent the last
                // one is cut: 1.234E10 becomes 1.23E10, and 1.234E-8 becomes 1.23E-8.
                if (numFurm.indexOf("E") != numFurm.length()-2 && numFurm.indexOf(".") != -1) { // drop the last mantissa digit if the exponent has several digits
                    numFurm = numFurm.substring(0,numFurm.indexOf("E")-1) + numFurm.substring(numFurm.indexOf("E"));
                }
                if (numFurm.indexOf(".E") != -1) { // remove decimal point if no decimals
                    numFurm = numFurm.substring(0,numFurm.indexOf(".")) + numFurm.substring(numFurm.indexOf("E"));
                }
            }
            else {
                // try to display number with default format
                numFurm = valueFormat.format(value);

                // if more than 7 characters, truncate to 7
                if (countAlphaNumericNegativeChars(numFurm) > 7) {
                    // This truncates without rounding. For example, 1234.56789 becomes "1234.56".
                    numFurm = numFurm.substring(0,7);
                    // A cut that ends on the point drops the point, so -12345.678 gives "-12345".
                    if (numFurm.charAt(6) == '.') {
                        numFurm = numFurm.substring(0,6);
                    }
                }
            }
        }
        else if (type == SHORT) {
            // Allows up to 5 digits for positive values and 4 digits plus the minus sign for
            // negative ones.
            if (value > 99999 || value < -9999) {
                // too many digits, so use scientific notation
                numFurm = scientificNotationFormat.format(value);

                // An exponent of one character keeps the decimal, as in 1.2E8. Longer exponents
                // drop the decimals, so 1.5E12 becomes 1E12 and 1.5E-5 becomes 1E-5.
                if (numFurm.indexOf("E") != numFurm.length()-2 && numFurm.indexOf(".") != -1) { // drop the decimals if the exponent has several digits
                    numFurm = numFurm.substring(0,numFurm.indexOf(".")) + numFurm.substring(numFurm.indexOf("E"));
                }
            }
            else {
                // try to display number with default format
                numFurm = valueFormat.format(value);

                // if more than 5 characters, truncate to 5
                if (countAlphaNumericNegativeChars(numFurm) > 5) {
                    // For example, 123.456 becomes "123.4" and 1234.56 becomes "1234".
                    numFurm = numFurm.substring(0,5);
                    if (numFurm.charAt(4) == '.') {
                        numFurm = numFurm.substring(0,4);
                    }
                }
            }
        }
        else if (type == FIXED) {
            // The "0.00" pattern always shows two decimals, so 1234.5 formats to "1234.50" and is
            // then cut to "1234".
            if (value > 9999 || value < -999) {
                // too many digits, so use scientific notation
                numFurm = scientificNotationFormat.format(value);

                if (numFurm.indexOf("E") != numFurm.length()-2 && numFurm.indexOf(".") != -1) { // drop the decimals if the exponent has several digits
                    numFurm = numFurm.substring(0,numFurm.indexOf(".")) + numFurm.substring(numFurm.indexOf("E"));
                }
            }
            else {
                // try to display number with default format
                numFurm = valueFormat.format(value);

                // if more than 5 characters, truncate to 5
                if (countAlphaNumericNegativeChars(numFurm) > 5) {
                    numFurm = numFurm.substring(0,5);
                    if (numFurm.charAt(4) == '.') {
                        numFurm = numFurm.substring(0,4);
                    }
                }
            }
        }

        return numFurm;
    }


    /**
     * Counts letters (including the exponent 'E'), digits and '-'. The decimal point is not
     * counted, so the length limits above ignore it.
     */
    private static int countAlphaNumericNegativeChars(String numFormMin) {
        final int length = numFormMin.length();
        int count = 0;
        for (int i=0; i<length; i++) {
            char c = numFormMin.charAt(i);
            if (Character.isLetterOrDigit(c) || c == '-') {
                count++;
            }
        }
        return count;
    }
}
