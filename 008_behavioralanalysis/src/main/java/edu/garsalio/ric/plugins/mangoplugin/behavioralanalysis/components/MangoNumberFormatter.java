/*
 * Formats a double into a short display string in one of four styles (SHORT, LONG, FIXED or
 * TRANSFORM), chosen at construction. The constructor builds two US-symbol DecimalFormat patterns
 * for that style. format uses the value's magnitude to choose between them: scientific notation
 * above the style's range, and otherwise plain output cut to a fixed count of visible characters,
 * as measured by countAlphaNumericNegativeChars.
 */
package edu.garsalio.ric.plugins.mangoplugin.behavioralanalysis.components;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class MangoNumberFormatter{
    private DecimalFormat valueFormat;
    private DecimalFormat scientificNotationFormat;
    private final int type;
    
    /**
     * Counts letters, digits and minus signs, so a decimal point adds no width while an exponent's
     * E does; "-12.5" counts 4.
     */
    private static int countAlphaNumericNegativeChars(String string){
        int count = 0, length = string.length();
        char current;
        
        for(int ctr=0; ctr < length; ctr++){
            current = string.charAt(ctr);
            
            if(Character.isLetterOrDigit(current) || current == '-'){
                count++;
            }
        }
        return count;
    }
    
    /**
     * Scales num so that n digits sit left of the point, rounds, then scales back: for 123.456 and
     * n=4, ceil(log10) is 3, power 1, round(1234.56)=1235, result 123.5. Zero returns early
     * because log10(0) is negative infinity.
     */
    private static double roundToSignificantFigures(double num, int n) {
        if(num == 0) {
            return 0;
        }
        
        final double d = Math.ceil(Math.log10(num < 0 ? -num:num));
        final int power = n - (int) d;
        
        final double magnitude = Math.pow(10, power);
        final long shifted = Math.round(num*magnitude);
        
        return shifted/magnitude;
    }
    
    public MangoNumberFormatter(){
        this(SHORT, false);
    }
    
    public MangoNumberFormatter(int val){
        this(val, false);
    }
    
    /**
     * US symbols keep '.' as the separator under any default locale. A type other than the four
     * constants leaves both formats null, and format then returns the Double.toString text.
     */
    private MangoNumberFormatter(final int val, boolean showDecimalAlways){
        type = val;
        
        if(type == LONG){
            valueFormat = new DecimalFormat("0.#####", new DecimalFormatSymbols(Locale.US));
            valueFormat.setDecimalSeparatorAlwaysShown(showDecimalAlways);
            
            scientificNotationFormat = new DecimalFormat("0.000E0", new DecimalFormatSymbols(Locale.US));
        }else if(type == SHORT){
            valueFormat = new DecimalFormat("0.###", new DecimalFormatSymbols(Locale.US));
            valueFormat.setDecimalSeparatorAlwaysShown(showDecimalAlways);
            
            scientificNotationFormat = new DecimalFormat("0.0E0", new DecimalFormatSymbols(Locale.US));
        }else if(type == FIXED){
            valueFormat = new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.US));
            valueFormat.setDecimalSeparatorAlwaysShown(showDecimalAlways);
            
            scientificNotationFormat = new DecimalFormat("0.0E0", new DecimalFormatSymbols(Locale.US));
        }else if(type == TRANSFORM){
            valueFormat = new DecimalFormat("0.0000", new DecimalFormatSymbols(Locale.US));
            valueFormat.setDecimalSeparatorAlwaysShown(true);
            
            scientificNotationFormat = new DecimalFormat("0.000E0", new DecimalFormatSymbols(Locale.US));
        }
    }
    
    public String format(double value){
        String string = "" + value;
        int count = countAlphaNumericNegativeChars(string);
        
        if(Double.isInfinite(value)){
            string = "Infinity";
        }else if(Double.isNaN(value)){
            string = "NaN";
        }else if(type == LONG){
            // With "0.000E0", 12345678 gives "1.235E7"; a two-digit exponent, as in "1.000E10",
            // loses the digit before E, giving "1.00E10", so the width holds.
            if(value > 9999999.0 || value < -999999.0){
                string = scientificNotationFormat.format(value);
                
                if (string.indexOf("E") != (string.length() - 2)){
                    string = string.substring(0, string.indexOf("E") - 1) + string.substring(string.indexOf("E"));
                }
                if(string.indexOf(".E") != -1){
                    string = string.substring(0, string.indexOf(".")) + string.substring(string.indexOf("E"));
                }
            }else{
                string = valueFormat.format(value);
                count = countAlphaNumericNegativeChars(string);
                
                // This truncates rather than rounds: 123.456789 formats as "123.45679", counts 8,
                // and is cut to "123.456"; 123456.75 cuts to "123456." and the trailing point is
                // then dropped.
                if(count > 7){
                    string = string.substring(0, 7);
                    
                    if(string.charAt(6) == '.'){
                        string = string.substring(0, 6);
                    }
                }
            }
        }else if(type == TRANSFORM){
            if(value == 0){
                string = "0";
            }else if(value < 0.1 & value > -0.1){
                string = scientificNotationFormat.format(value);
            }else{
                string = roundToSignificantFigures(value, 4) + "";
            }
        }else if(type == SHORT){
            // With "0.0E0", 123456 gives "1.2E5"; a multi-character exponent, as in "1.2E10",
            // drops the whole fraction to "1E10".
            if(value > 99999.0 || value < -9999.0){
                string = scientificNotationFormat.format(value);

                if (string.indexOf("E") != (string.length() - 2)){
                    string = string.substring(0, string.indexOf(".")) + string.substring(string.indexOf("E"));
                }
            }else {
                string = valueFormat.format(value);
                count = countAlphaNumericNegativeChars(string);

                // 1234.5678 formats as "1234.568", counts 7, is cut to "1234." and loses the
                // point.
                if(count > 5){
                    string = string.substring(0, 5);

                    if(string.charAt(4) == '.'){
                        string = string.substring(0, 4);
                    }
                }
            }
        }else if(type == FIXED){
            // Same scheme as SHORT with lower limits; 1234.5 stays plain as "1234.50", counts 6
            // and ends as "1234".
            if(value > 9999.0 || value < -999.0){
                string = scientificNotationFormat.format(value);

                if (string.indexOf("E") != (string.length() - 2)){
                    string = string.substring(0, string.indexOf(".")) + string.substring(string.indexOf("E"));
                }
            }else{
                string = valueFormat.format(value);
                count = countAlphaNumericNegativeChars(string);

                if(count > 5){
                    string = string.substring(0, 5);


                    if(string.charAt(4) == '.'){
                        string = string.substring(0, 4);
                    }
                }
            }
        }
        
        return string;
    }
    
    /**
     * Style codes for the public constructor; SHORT is the no-argument default.
     */
    public static final int SHORT = 0;
    public static final int LONG = 1;
    public static final int FIXED = 2;
    public static final int TRANSFORM = 3;
}
