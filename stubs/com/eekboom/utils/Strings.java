/*
 * Stand-in for the outside string utilities library that no registry serves: only the natural-order comparator
 * its callers use (document numbers such as "A-9" < "A-10"), written from those callers.
 */
package com.eekboom.utils;

import java.util.Comparator;

public final class Strings {
    private static final Comparator<String> NATURAL_COMPARATOR = Strings::compareNatural;

    private Strings() {
    }

    /**
     * Compares strings piecewise: runs of digits by their numeric value, other characters one by one.
     */
    public static Comparator<String> getNaturalComparator() {
        return NATURAL_COMPARATOR;
    }

    private static int compareNatural(String s1, String s2) {
        int i1 = 0;
        int i2 = 0;
        while (i1 < s1.length() && i2 < s2.length()) {
            char c1 = s1.charAt(i1);
            char c2 = s2.charAt(i2);
            if (Character.isDigit(c1) && Character.isDigit(c2)) {
                int end1 = digitsEnd(s1, i1);
                int end2 = digitsEnd(s2, i2);
                int result = compareNumbers(s1.substring(i1, end1), s2.substring(i2, end2));
                if (result != 0) {
                    return result;
                }
                i1 = end1;
                i2 = end2;
            } else {
                if (c1 != c2) {
                    return Character.compare(c1, c2);
                }
                i1++;
                i2++;
            }
        }
        return Integer.compare(s1.length() - i1, s2.length() - i2);
    }

    private static int digitsEnd(String s, int start) {
        int end = start;
        while (end < s.length() && Character.isDigit(s.charAt(end))) {
            end++;
        }
        return end;
    }

    private static int compareNumbers(String digits1, String digits2) {
        String n1 = digits1.replaceFirst("^0+(?=.)", "");
        String n2 = digits2.replaceFirst("^0+(?=.)", "");
        if (n1.length() != n2.length()) {
            return Integer.compare(n1.length(), n2.length());
        }
        int result = n1.compareTo(n2);
        return result != 0 ? result : Integer.compare(digits1.length(), digits2.length());
    }
}
