/*
 * Turns Java values into Python literal text.
 */
package edu.garsalio.ric.mango.dialogs.script;

import org.apache.commons.lang3.StringUtils;

public final class ScriptUtils {
    private ScriptUtils() {}

    public static String convertArray(String[] array) {
        StringBuffer sb = new StringBuffer();
        // For example {"1","2"} becomes "[1,2]"; the elements are joined as they are, without
        // quotes.
        sb.append('[').append(StringUtils.join(array, ',')).append(']');
        return sb.toString();
    }

    public static String convertBoolean(boolean bool) {
        if(bool) { return "True"; }
        return "False";
    }

    public static String convertString(String str) {
        // The text is wrapped as it is; quotes inside it are not escaped.
        return "\"" + str + "\"";
    }
}
