/*
 * Formats money amounts as locale-aware currency strings and rounds amounts to a currency's
 * decimal places. getNumberFormat builds one NumberFormat per ISO code from the default locale,
 * sets its fraction digits and caches it in CURRENCY_MAP. Every formatting method then runs
 * through the private formatAmount, which formats the value and patches the output by swapping the
 * generic currency sign or the raw ISO code for a fallback symbol. The cached formats are shared
 * mutable objects, so a caller that needs different fraction digits clones one first, as
 * formatAmountWithoutTrailingZeros does.
 */
package com.fenvevo.merchant.reader.util;

import android.os.Build;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.Currency;
import java.util.HashMap;
import java.util.Locale;

public class LocalMoneyFormatUtils {
    /**
     * Number of decimal places a number has.
     */
    private static final int DECIMAL_PLACES = 2;
    /**
     * Number of decimal places a number like JPY has.
     */
    private static final int NO_DECIMAL_PLACES = 0;
    /**
     * ISO4217 code for US Dollar currency.
     */
    public static final String ISO_CODE_USD = "USD";
    /**
     * ISO4217 code for Euro currency.
     */
    public static final String ISO_CODE_EUR = "EUR";
    /**
     * ISO4217 code for British Pound currency.
     */
    public static final String ISO_CODE_GBP = "GBP";
    /**
     * ISO4217 code for Polish Zloty currency.
     */
    public static final String ISO_CODE_PLN = "PLN";
    /**
     * ISO4217 code for Danish Krone currency.
     */
    public static final String ISO_CODE_DKK = "DKK";
    /**
     * ISO4217 code for Norwegian Krone currency.
     */
    public static final String ISO_CODE_NOK = "NOK";
    /**
     * ISO4217 code for Swedish Krona currency.
     */
    public static final String ISO_CODE_SEK = "SEK";
    /**
     * ISO4217 code for Czech Krona currency.
     */
    public static final String ISO_CODE_CZK = "CZK";
    /**
     * ISO4217 code for Hungarian Forint currency.
     */
    public static final String ISO_CODE_HUF = "HUF";
    /**
     * ISO4217 code for Bulgarian Lev currency.
     */
    public static final String ISO_CODE_BGN = "BGN";

    /**
     * ISO4217 code for Romanian Leu currency.
     */
    public static final String ISO_CODE_RON = "RON";

    /**
     * ISO4217 code for BraziliaReal currency.
     */
    public static final String ISO_CODE_BRL = "BRL";
    /**
     * ISO4217 code for Chilean Peso currency.
     */
    public static final String ISO_CODE_CLP = "CLP";
    /**
     * ISO4217 code for Colombian Peso currency.
     */
    public static final String ISO_CODE_COP = "COP";
    /**
     * ISO4217 code for Croatian kuna currency.
     */
    public static final String ISO_CODE_HRK = "HRK";
    /**
     * ISO4217 code for Burundian Franc currency.
     */
    public static final String ISO_CODE_BIF = "BIF";
    /**
     * ISO4217 code for Djiboutian Franc currency.
     */
    public static final String ISO_CODE_DJF = "DJF";
    /**
     * ISO4217 code for Guinean Franc currency.
     */
    public static final String ISO_CODE_GNF = "GNF";
    /**
     * ISO4217 code for Japanese Yen currency.
     */
    public static final String ISO_CODE_JPY = "JPY";
    /**
     * ISO4217 code for Comorian Franc currency.
     */
    public static final String ISO_CODE_KMF = "KMF";
    /**
     * ISO4217 code for South Korean Won currency.
     */
    public static final String ISO_CODE_KRW = "KRW";
    /**
     * ISO4217 code for Malagasy Ariary currency.
     */
    public static final String ISO_CODE_MGA = "MGA";
    /**
     * ISO4217 code for Paraguayan Guarani currency.
     */
    public static final String ISO_CODE_PYG = "PYG";
    /**
     * ISO4217 code for Rwandan Franc currency.
     */
    public static final String ISO_CODE_RWF = "RWF";
    /**
     * ISO4217 code for Ugandan Shilling currency.
     */
    public static final String ISO_CODE_UGX = "UGX";
    /**
     * ISO4217 code for Vietnamese Dong currency.
     */
    public static final String ISO_CODE_VND = "VND";
    /**
     * ISO4217 code for Vanuatu Vatu currency.
     */
    public static final String ISO_CODE_VUV = "VUV";
    /**
     * ISO4217 code for Central African CFA Franc currency.
     */
    public static final String ISO_CODE_XAF = "XAF";
    /**
     * ISO4217 code for West African CFA Franc currency.
     */
    public static final String ISO_CODE_XOF = "XOF";
    /**
     * ISO4217 code for CFP Franc currency.
     */
    public static final String ISO_CODE_XPF = "XPF";

    /**
     * Cache of configured formats, filled lazily by getNumberFormat and keyed by the exact string
     * passed in, so "eur" and "EUR" get separate entries. Each entry is built from the default
     * locale at first use, so a later locale change does not reach formats that are already
     * cached.
     */
    public static final HashMap<String, NumberFormat> CURRENCY_MAP = new HashMap<>();

    /**
     * A null amount is formatted as zero. The value passes through double, so digits beyond double
     * precision are lost before formatting.
     */
    public static String formatAmount(BigDecimal amount, String isoCode) {
        return LocalMoneyFormatUtils.formatAmount(amount != null ? amount.doubleValue() : 0, isoCode);
    }

    /**
     * Shows only the significant fractional digits: 12.50 strips to 12.5 with scale 1 and gets one
     * fraction digit, while 12.00 strips to 12 with scale 0 and gets none. The amount must not be
     * null.
     */
    public static String formatAmountWithoutTrailingZeros(BigDecimal amount, String isoCode) {
        BigDecimal strippedAmount = amount.stripTrailingZeros();
        // A stripped whole multiple of ten has a negative scale (1200 becomes 1.2E+3, scale -2).
        // NumberFormat treats a negative fraction-digit count as zero, so such values print with
        // no decimals.
        int decimalPlaces = strippedAmount.scale();

        // Zero is always shown with no fraction digits, whatever scale is left after stripping.
        if (BigDecimalUtils.equals(strippedAmount, BigDecimal.ZERO)) {
            decimalPlaces = NO_DECIMAL_PLACES;
        }

        // Cloned so that the fraction-digit changes below do not alter the cached format, which
        // every other call for this code shares.
        NumberFormat numberFormat = (NumberFormat) getNumberFormat(isoCode).clone();
        numberFormat.setMaximumFractionDigits(decimalPlaces);
        numberFormat.setMinimumFractionDigits(decimalPlaces);

        return LocalMoneyFormatUtils.formatAmount(strippedAmount.doubleValue(), isoCode, numberFormat);
    }

    /**
     * Puts a fixed character and a space in front of the normally formatted amount. The value is
     * formatted exactly as passed, so its sign is not flipped here.
     */
    public static String formatAsNegativeAmount(double value, String isoCode) {
        return String.format("\u2212 %s", formatAmount(value, isoCode));
    }

    public static String formatIntegerAmountInCents(Integer amountInCents, String isoCode) {
        // Divides exactly in BigDecimal, so 1234 becomes 12.34 and null becomes 0. The divisor is
        // 100 for every currency.
        double amount = BigDecimal.valueOf(amountInCents != null ? amountInCents : 0).divide(BigDecimal.valueOf(100)).doubleValue();

        return formatAmount(amount, isoCode);
    }

    public static String getCurrencySymbol(String isoCode) {
        NumberFormat numberFormat = getNumberFormat(isoCode);
        // getSymbol works from the default locale, so the result may be a localized form or the
        // ISO code itself. A null symbol falls back to the code.
        String currencySymbol = numberFormat.getCurrency().getSymbol();
        return (currencySymbol != null) ? currencySymbol : isoCode;
    }

    public static int getDecimalPlaces(String isoCode) {
        // Returns the fraction digits set in getNumberFormat: 0 for CLP, HUF and COP and 2 for
        // everything else. This can differ from getNumberOfMinorDigits, which returns 0 for other
        // codes such as JPY.
        return getNumberFormat(isoCode).getMinimumFractionDigits();
    }

    /**
     * Used only when the formatter output still shows the generic sign or the raw code. The switch
     * is case-sensitive, so lower-case codes reach default and come back unchanged. For RON the
     * word depends on the amount: 5 gives Lei, and 1 or less gives Leu.
     */
    private static String getFallbackCurrencySymbol(String isoCode, double amount) {
        switch (isoCode) {
            case ISO_CODE_USD:
            case ISO_CODE_COP:
            case ISO_CODE_CLP:
                return "$";
            case ISO_CODE_EUR:
                return "\u20ac";
            case ISO_CODE_GBP:
                return "\u00a3";
            case ISO_CODE_PLN:
                return "z\u0142";
            case ISO_CODE_NOK:
            case ISO_CODE_SEK:
                return "kr";
            case ISO_CODE_DKK:
                return "kr.";
            case ISO_CODE_CZK:
                return "K\u010d";
            case ISO_CODE_HUF:
                return "Ft";
            case ISO_CODE_BGN:
                return "\u043b\u0432.";
            case ISO_CODE_RON:
                return (amount > 1) ? "Lei" : "Leu";
            case ISO_CODE_BRL:
                return "R$";
            case ISO_CODE_HRK:
                return "kn";
            default:
                return isoCode;
        }
    }

    public static NumberFormat getNumberFormat(String isoCode) {
        // A null code throws NullPointerException here, and an empty one is rejected explicitly.
        // Currency.getInstance below throws IllegalArgumentException for an unknown code, and
        // nothing is cached in that case.
        if (isoCode.isEmpty()) {
            throw new IllegalArgumentException("Currency code can not be empty");
        }

        NumberFormat numberFormat = CURRENCY_MAP.get(isoCode);
        if (numberFormat == null) {
            Locale currentLocale = Locale.getDefault();
            Locale formatLocale;
            // On API level 18 only the language of the default locale is kept and its country and
            // variant are dropped; every other level uses the full locale.
            if (Build.VERSION.SDK_INT == 18) {
                formatLocale = new Locale(currentLocale.getLanguage());
            } else {
                formatLocale = currentLocale;
            }
            numberFormat = NumberFormat.getCurrencyInstance(formatLocale);
            // CLP, HUF and COP match case-insensitively and get no decimals. Every other code, JPY
            // included, gets two.
            int decimalDigits = isoCode.equalsIgnoreCase(ISO_CODE_CLP)
                    || isoCode.equalsIgnoreCase(ISO_CODE_HUF)
                    || isoCode.equalsIgnoreCase(ISO_CODE_COP) ? NO_DECIMAL_PLACES : DECIMAL_PLACES;
            numberFormat.setMaximumFractionDigits(decimalDigits);
            numberFormat.setMinimumFractionDigits(decimalDigits);
            numberFormat.setCurrency(Currency.getInstance(isoCode));
            // Stored under the exact string passed in, so later calls with that string return this
            // same instance.
            CURRENCY_MAP.put(isoCode, numberFormat);
        }
        return numberFormat;
    }

    /**
     * Works independently of getNumberFormat. A fixed, case-sensitive list of codes returns 0, and
     * every other code, including unknown or lower-case ones, returns 2.
     */
    public static int getNumberOfMinorDigits(String isoCode) {
        switch (isoCode) {
            case "JPY":
            case "KRW":
            case "BIF":
            case "CLP":
            case "DJF":
            case "GNF":
            case "KMF":
            case "PYG":
            case "RWF":
            case "UGX":
            case "VND":
            case "VUV":
            case "XAF":
            case "XOF":
            case "XPF":
            case "MGA":
                return NO_DECIMAL_PLACES;
            default:
                return DECIMAL_PLACES;
        }
    }

    /**
     * Rounds to the display digits from getNumberFormat. For example, 10.555 in EUR gives 10.56,
     * and 1234.5 in HUF gives 1235.
     */
    public static BigDecimal roundAmount(BigDecimal amount, String isoCode) {
        return roundAmount(amount, getDecimalPlaces(isoCode));
    }

    public static BigDecimal roundAmount(BigDecimal amount, int decimalPlaces) {
        // A null amount yields zero rather than an exception.
        if (amount == null) {
            return BigDecimal.ZERO;
        }

        // HALF_UP rounds ties away from zero: 2.345 to two places is 2.35, and -2.345 is -2.35. A
        // scale larger than the amount's own pads it with zeros.
        return amount.setScale(decimalPlaces, RoundingMode.HALF_UP);
    }

    public static String formatAmount(double amount, String isoCode) {
        return LocalMoneyFormatUtils.formatAmount(amount, isoCode, getNumberFormat(isoCode));
    }

    private static String formatAmount(double amount, String isoCode, NumberFormat numberFormat) {
        String result = numberFormat.format(amount);

        // Any colon in the formatter output is turned into a comma.
        if (result.contains(":")) {
            result = result.replace(":", ",");
        }

        // Replace the generic currency sign or the raw ISO code with a readable symbol
        if (result.contains("\u00a4") || result.contains(isoCode)) {
            // The amount is passed on so that RON can choose its word. When both the generic sign
            // and the code appear, only the sign is replaced. The code match is case-sensitive.
            String currencySymbol = getFallbackCurrencySymbol(isoCode, amount);
            if (result.contains("\u00a4")) {
                result = result.replace("\u00a4", currencySymbol);
            } else {
                result = result.replace(isoCode, currencySymbol);
            }
        }

        // Runs after the symbol swap, so it also covers output where the locale wrote the real as
        // BR$.
        if (isoCode.equalsIgnoreCase(ISO_CODE_BRL)) {
            result = result.replace("BR$", "R$");
        }

        return result;
    }
}
