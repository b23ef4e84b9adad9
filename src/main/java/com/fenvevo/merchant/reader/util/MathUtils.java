/*
 * Returns ten to the given power as a double: 2 gives 100.0 and -1 gives 0.1.
 */
package com.fenvevo.merchant.reader.util;

public class MathUtils {

    public static double getFactor(int decimals) {
        return Math.pow(10, decimals);
    }
}
