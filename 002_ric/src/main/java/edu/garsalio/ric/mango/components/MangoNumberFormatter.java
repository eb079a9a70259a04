package edu.garsalio.ric.mango.components;

import edu.garsalio.ric.utilities.MathUtilities;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * This class is responsible for displaying numbers in alternate formats when
 * the numbers are large or small.
 * <p>
 * The format
 * <p>
 * 
 * <pre>
 * SHORT     = 0.###
 * LONG      = 0.#####
 * FIXED     = 0.00
 * TRANSFORM = 0.0000
 * </pre>
 */
public class MangoNumberFormatter {
   private DecimalFormat scientificNotationFormat, valueFormat;
   private final int type;
   
   public static final int FIXED = 2, LONG = 1, SHORT = 0, TRANSFORM = 3;
   
   /**
    * Counts letters, digits and minus signs but not the decimal point; "-12.5" counts 4.
    */
   private static int countAlphaNumericNegativeChars(String string) {
      int count = 0;
      int length = string.length();
      
      for(int ctr = 0; ctr < length; ctr++) {
         char current = string.charAt(ctr);
         if(Character.isLetterOrDigit(current) || current == '-')
            count++;
      }
      
      return count;
   }
   
   /**
    * Example: 1234.567 with n = 4 gives ceil(log10) = 4, power 0, result 1235.0; 0.123456 gives
    * power 4, result 0.1235.
    */
   private static double roundToSignificantFigures(double num, int n) { //Will cause problems if num is infinite
      if(num == 0)
         return 0;
      
      double d = Math.ceil(Math.log10(num < 0 ? -num : num));
      int power = n - (int) d;
      
      double magnitude = MathUtilities.pow(10, power);
      long shifted = Math.round(num * magnitude);
      return shifted / magnitude;
   }
   
   /**
    * Constructs a new number formatter using the short format.
    */
   public MangoNumberFormatter() {
      this(SHORT, false);
   }
   
   /**
    * Constructs a new number formatter with the specified format type.
    * 
    * @param formatType
    *           can be short, long, fixed, or transform
    */
   public MangoNumberFormatter(int formatType) {
      this(formatType, false);
   }
   
   /**
    * Constructs a new number formatter with the specified format type.
    * 
    * @param formatType
    *           can be short, long, fixed, or transform
    * @param showDecimalAlways
    *           if {@code true}, this formatter will add a decimal point to
    *           numbers which do not have decimal places
    */
   public MangoNumberFormatter(int formatType, boolean showDecimalAlways) {
      type = formatType;
      
      // Any other type leaves both formats null; format() then returns String.valueOf(value) for
      // nonzero finite values.
      if(type == LONG) {
         valueFormat = new DecimalFormat("0.#####", new DecimalFormatSymbols(Locale.US));
         valueFormat.setDecimalSeparatorAlwaysShown(showDecimalAlways);
         scientificNotationFormat = new DecimalFormat("0.000E0", new DecimalFormatSymbols(Locale.US));
      } else if(type == SHORT) {
         valueFormat = new DecimalFormat("0.###", new DecimalFormatSymbols(Locale.US));
         valueFormat.setDecimalSeparatorAlwaysShown(showDecimalAlways);
         scientificNotationFormat = new DecimalFormat("0.0E0", new DecimalFormatSymbols(Locale.US));
      } else if(type == FIXED) {
         valueFormat = new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.US));
         valueFormat.setDecimalSeparatorAlwaysShown(showDecimalAlways);
         scientificNotationFormat = new DecimalFormat("0.0E0", new DecimalFormatSymbols(Locale.US));
      } else if(type == TRANSFORM) {
         valueFormat = new DecimalFormat("0.0000", new DecimalFormatSymbols(Locale.US));
         valueFormat.setDecimalSeparatorAlwaysShown(true);
         scientificNotationFormat = new DecimalFormat("0.000E0", new DecimalFormatSymbols(Locale.US));
      }
   }
   
   /**
    * Returns a string with the given value in this formatter's format.
    * 
    * @param value
    *           the number to format
    * @return the formatted number in a string
    */
   public String format(double value) {
      String string = String.valueOf(value);
      int count = countAlphaNumericNegativeChars(string);
      
      // Zero, infinities and NaN are handled before the type checks, for every type.
      if(value == 0)
         string = "0";
      else if(Double.isInfinite(value))
         string = "Infinity";
      else if(Double.isNaN(value))
         string = "NaN";
      else if(type == LONG) {
         // At most seven characters: up to 7 digits when positive, a minus sign plus 6 when
         // negative. Example: 12345678 becomes 1.235E7; 1.5e10 gives 1.500E10, trimmed to 1.50E10.
         if(value > 9999999 || value < -999999) {
            string = scientificNotationFormat.format(value);
            if(string.indexOf('E') != string.length() - 2) //Exponent longer than one character: drop the digit before the E
               string = string.substring(0, string.indexOf('E') - 1) + string.substring(string.indexOf('E'));
            if(string.indexOf(".E") != -1) //Remove . if at last digit
               string = string.substring(0, string.indexOf('.')) + string.substring(string.indexOf('E'));
         } else {
            string = valueFormat.format(value);
            count = countAlphaNumericNegativeChars(string);
            // Truncates rather than rounds to 7 characters, then drops a trailing point:
            // 123456.789 becomes 123456.
            if(count > 7) {
               string = string.substring(0, 7);
               if(string.charAt(6) == '.')
                  string = string.substring(0, 6);
            }
         }
      } else if(type == TRANSFORM) {
         if(value == 0)
            string = "0";
         else if((value < 0.1) & (value > -0.1))
            string = scientificNotationFormat.format(value);
         else
            string = String.valueOf(MangoNumberFormatter.roundToSignificantFigures(value, 4));
      } else if(type == SHORT) {
         // Up to 5 digits when positive, a minus sign plus 4 when negative. 123456 gives 1.2E5;
         // with a two-digit exponent 1.5e12 becomes 1E12.
         if(value > 99999 || value < -9999) {
            string = scientificNotationFormat.format(value);
            if(string.indexOf('E') != string.length() - 2) //Exponent longer than one character: drop the fraction digits
               string = string.substring(0, string.indexOf('.')) + string.substring(string.indexOf('E'));
         } else {
            string = valueFormat.format(value);
            count = countAlphaNumericNegativeChars(string);
            // Truncated to 5 characters: 123.4567 formats as 123.457 and shows 123.4; 1234.56 is
            // cut to "1234." and the point is dropped.
            if(count > 5) {
               string = string.substring(0, 5);
               if(string.charAt(4) == '.')
                  string = string.substring(0, 4);
            }
         }
      } else if(type == FIXED) {
         // Same rules as SHORT with limits 9999 and -999; 1234.5 formats as 1234.50 and shows as
         // 1234.
         if(value > 9999 || value < -999) {
            string = scientificNotationFormat.format(value);
            if(string.indexOf('E') != string.length() - 2) //Exponent longer than one character: drop the fraction digits
               string = string.substring(0, string.indexOf('.')) + string.substring(string.indexOf('E'));
         } else {
            string = valueFormat.format(value);
            count = countAlphaNumericNegativeChars(string);
            if(count > 5) {
               string = string.substring(0, 5);
               if(string.charAt(4) == '.')
                  string = string.substring(0, 4);
            }
         }
      }
      
      return string;
   }
}
