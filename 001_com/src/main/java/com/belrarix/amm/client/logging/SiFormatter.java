/*
 * Formats a number with a base unit by scaling it in steps of 1000 and picking the matching SI
 * prefix, from pico to tera. The static block builds the fixed prefix table and derives the
 * smallest and largest orders from its keys. format then scales the value until it fits or one of
 * those bounds is reached.
 */
package com.belrarix.amm.client.logging;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class SiFormatter {

    /**
     * Locale.US keeps '.' as the decimal separator. The pattern gives one to three fraction
     * digits, so 2 prints as "2.0".
     */
    private static final DecimalFormat dFmt = new DecimalFormat("###0.0##",
            DecimalFormatSymbols.getInstance(Locale.US));

    // Maps the power of ten to its SI prefix
    private static final Map<Integer, String> prefixes;
    private static final int minOrder;
    private static final int maxOrder;

    static {
        Map<Integer, String> tempPrefixes = new HashMap<Integer, String>();
        tempPrefixes.put(0, "");
        tempPrefixes.put(3, "k");
        tempPrefixes.put(6, "M");
        tempPrefixes.put(9, "G");
        tempPrefixes.put(12,"T");
        tempPrefixes.put(-3, "m");
        tempPrefixes.put(-6, "u");
        tempPrefixes.put(-9, "n");
        tempPrefixes.put(-12,"p");
        prefixes = Collections.unmodifiableMap(tempPrefixes);

        // Both scans start from 0, which is itself a key, so they yield -12 and 12.
        minOrder = getMinValue(prefixes.keySet());
        maxOrder = getMaxValue(prefixes.keySet());
    }

    private static int getMinValue(Set<Integer> values) {
        Iterator<Integer> i = values.iterator();
        int minValue = 0;
        while(i.hasNext()) {
            int value = i.next();
            if (value < minValue) {
                minValue = value;
            }
        }
        return minValue;
    }

    private static int getMaxValue(Set<Integer> values) {
        Iterator<Integer> i = values.iterator();
        int maxValue = 0;
        while(i.hasNext()) {
            int value = i.next();
            if (value > maxValue) {
                maxValue = value;
            }
        }
        return maxValue;
    }

    /**
     * Example: 1234567 with "Hz" is divided twice to 1.234567 at order 6 and prints "1.235 MHz",
     * while 0.0005 with "A" becomes "500.0 uA". Order moves only in steps of 3 between -12 and 12,
     * so every order reached has a prefix. Exactly 1000 stays "1000.0" because the test is strict,
     * and zero is scaled all the way down to the pico prefix.
     */
    public static String format(double tval, String baseUnit) {
        int order = 0;
        while ((order < maxOrder) && (Math.abs(tval) > 1000)) {
            tval /= 1000;
            order += 3;
        }
        while ((order > minOrder) && (Math.abs(tval) < 1)) {
            tval *= 1000;
            order -= 3;
        }
        return dFmt.format(tval) + " " + prefixes.get(order) + baseUnit;
    }
}
