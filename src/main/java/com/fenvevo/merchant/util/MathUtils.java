/*
 * Converts between percentage strings and decimal rates with BigDecimal, plus a power-of-ten
 * factor.
 */
package com.fenvevo.merchant.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class MathUtils {
    public static double getFactor(int decimal_places) {
        return Math.pow(10, decimal_places);
    }

    public static BigDecimal percentageToRate(String taxRatePercentage) {
        // Two extra places of scale keep the division exact, e.g. "19.5" with scale 1 becomes
        // 0.195.
        return BigDecimalUtils.divide(
                new BigDecimal(taxRatePercentage),
                new BigDecimal(100),
                new BigDecimal(taxRatePercentage).scale() + 2);
    }

    public static String rateToPercentage(BigDecimal rate) {
        if (rate == null) {
            rate = BigDecimal.ZERO;
        }
        // Rounds half up to a whole percent, so 0.195 gives "20" and a null rate gives "0".
        return String.valueOf(rate
                .multiply(new BigDecimal(100))
                .setScale(0, RoundingMode.HALF_UP));
    }

    public static String rateToPercentageWithSymbol(BigDecimal rate) {
        return rateToPercentage(rate) + "%";
    }
}
