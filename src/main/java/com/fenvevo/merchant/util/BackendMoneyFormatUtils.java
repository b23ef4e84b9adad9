/*
 * Converts money amounts that use the backend's two-decimal convention between strings, doubles,
 * BigDecimals and integers. Formatting and parsing go through two shared US-locale NumberFormats
 * without grouping, fixed to two and five fraction digits. The output therefore always uses '.' as
 * decimal separator and has no thousands separators, whatever the device locale.
 */
package com.fenvevo.merchant.util;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * Utility class handling data coming from the backend.
 */
public class BackendMoneyFormatUtils {

    private static final int BACKEND_DECIMAL_PLACES = 2;

    /**
     * Configured once in the static block below. For example, 1234.5 formats as "1234.50", never
     * "1,234.50".
     */
    private static final NumberFormat NUMBER_FORMAT = NumberFormat.getInstance(Locale.US);
    static {
        NUMBER_FORMAT.setMinimumFractionDigits(BACKEND_DECIMAL_PLACES);
        NUMBER_FORMAT.setMaximumFractionDigits(BACKEND_DECIMAL_PLACES);
        NUMBER_FORMAT.setGroupingUsed(false);
    }

    /**
     * NumberFormat with exactly 5 fraction digits.
     */
    private static final NumberFormat FIVE_DIGIT_NUMBER_FORMAT = NumberFormat.getInstance(Locale.US);

    static {
        // With min and max both 5, 1.5 formats as "1.50000".
        FIVE_DIGIT_NUMBER_FORMAT.setMinimumFractionDigits(5);
        FIVE_DIGIT_NUMBER_FORMAT.setMaximumFractionDigits(5);
        FIVE_DIGIT_NUMBER_FORMAT.setGroupingUsed(false);
    }

    public static BigDecimal asBigDecimal(String amount) {
        return BigDecimalUtils.getBigDecimal(amount);
    }

    @Deprecated
    public static double asDouble(String amount) {
        try {
            return getStandardNF().parse(amount.isEmpty() ? "0" : amount).doubleValue();
        } catch (Exception ex) {
            // Unparsable amounts are treated as zero
        }
        return 0;
    }

    /**
     * Output always has exactly two decimals, rounded with the format's rounding mode when the
     * double has more.
     */
    public static String formatAmount(double amount) {
        return getStandardNF().format(amount);
    }

    /**
     * Formats the amount with 5 fraction digits.
     */
    public static String formatAmountToHighPrecision(BigDecimal amount) {
        return getStandard5DigitNF().format(amount);
    }

    public static NumberFormat getStandard5DigitNF() {
        return FIVE_DIGIT_NUMBER_FORMAT;
    }

    public static NumberFormat getStandardNF() {
        return NUMBER_FORMAT;
    }

    /**
     * Converts int to Double, using BACKEND_DECIMAL_PLACES
     *
     * @param value The value to convert
     * @return The result of converting the given value
     */
    public static Double toDouble(Integer value) {
        // Divides by MathUtils.getFactor for two places. A null value throws NullPointerException
        // on unboxing.
        return value / MathUtils.getFactor(BACKEND_DECIMAL_PLACES);
    }
}
