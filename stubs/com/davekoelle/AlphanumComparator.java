/*
 * Stand-in for the small outside class com.davekoelle.AlphanumComparator, which no Maven registry
 * serves. Written from its one caller (ScreenSlice sorts the ROI labels it draws with it): a
 * "natural" alphanumeric order of the objects' strings, in which runs of digits compare as
 * numbers, so "ROI 2" comes before "ROI 10", and all other characters compare as in String.
 */
package com.davekoelle;

import java.util.Comparator;

public class AlphanumComparator implements Comparator<Object> {

    @Override
    public int compare(Object o1, Object o2) {
        String s1 = String.valueOf(o1);
        String s2 = String.valueOf(o2);
        int i1 = 0;
        int i2 = 0;

        while (i1 < s1.length() && i2 < s2.length()) {
            String chunk1 = chunk(s1, i1);
            String chunk2 = chunk(s2, i2);
            i1 += chunk1.length();
            i2 += chunk2.length();

            int result;
            if (Character.isDigit(chunk1.charAt(0)) && Character.isDigit(chunk2.charAt(0))) {
                result = compareNumbers(chunk1, chunk2);
            } else {
                result = chunk1.compareTo(chunk2);
            }

            if (result != 0) {
                return result;
            }
        }

        // One string is a prefix of the other in chunks: the shorter remainder comes first.
        return (s1.length() - i1) - (s2.length() - i2);
    }

    /**
     * The run starting at index: all digits, or all non-digits.
     */
    private static String chunk(String s, int index) {
        boolean digits = Character.isDigit(s.charAt(index));
        int end = index + 1;
        while (end < s.length() && Character.isDigit(s.charAt(end)) == digits) {
            end++;
        }
        return s.substring(index, end);
    }

    /**
     * Two runs of digits, of any length, compared by their values; equal values with more leading
     * zeros come after.
     */
    private static int compareNumbers(String n1, String n2) {
        String t1 = n1.replaceFirst("^0+(?=.)", "");
        String t2 = n2.replaceFirst("^0+(?=.)", "");
        if (t1.length() != t2.length()) {
            return t1.length() - t2.length();
        }
        int result = t1.compareTo(t2);
        if (result != 0) {
            return result;
        }
        return n1.length() - n2.length();
    }
}
