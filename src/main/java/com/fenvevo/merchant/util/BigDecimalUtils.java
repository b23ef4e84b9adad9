package com.fenvevo.merchant.util;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;

/** Amount arithmetic that takes null as "no amount". */
public class BigDecimalUtils {

    /** Orders two amounts; no amount comes before any amount. */
    public static int compareTo(BigDecimal lhs, BigDecimal rhs) {
        if (lhs == null || rhs == null) {
            return lhs == rhs ? 0 : (lhs == null ? -1 : 1);
        }
        return lhs.compareTo(rhs);
    }

    /** Equal in value (2.0 equals 2.00), or both none. */
    public static boolean equals(BigDecimal lhs, BigDecimal rhs) {
        return compareTo(lhs, rhs) == 0;
    }

    public static BigDecimal multiply(BigDecimal lhs, BigDecimal rhs) {
        return lhs.multiply(rhs);
    }

    /** The quotient to 16 significant digits. */
    public static BigDecimal divide(BigDecimal dividend, BigDecimal divisor) {
        return dividend.divide(divisor, MathContext.DECIMAL64);
    }

    /** The quotient rounded half up to the given decimal places. */
    public static BigDecimal divide(BigDecimal dividend, BigDecimal divisor, int scale) {
        return dividend.divide(divisor, scale, RoundingMode.HALF_UP);
    }

    /** The value as an amount: a BigDecimal, another number, or a decimal text; null where it is none. */
    public static BigDecimal getBigDecimal(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        if (value == null) {
            return null;
        }
        try {
            return new BigDecimal(value.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
