/*
 * Formats money amounts for display in the device's default locale with a given ISO currency.
 * getNumberFormat builds one currency NumberFormat per code, with no fraction digits for CLP and
 * HUF and two for every other code, and caches it in CURRENCY_MAP; formatAmount, getCurrencySymbol
 * and getDecimalPlaces all go through it. formatAmount then patches the text, turning colons into
 * commas and a generic currency sign or bare ISO code into a fixed symbol. roundAmount rounds half
 * up, by default to the places of the current order's currency.
 */
package com.fenvevo.merchant.util;

import android.os.Build;
import android.support.annotation.NonNull;

import com.fenvevo.merchant.Models.OrderModel;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.Currency;
import java.util.HashMap;
import java.util.Locale;

/**
 * Class with common methods for formatting local currency amounts for the user.
 * All methods here are currency dependant.
 */
public class LocalMoneyFormatUtils {
    public static final String ISO_CODE_GBP = "GBP";
    public static final String ISO_CODE_USD = "USD";
    public static final String ISO_CODE_EURO = "EUR";
    public static final String ISO_CODE_BRL = "BRL";
    public static final String ISO_CODE_PLN = "PLN";
    public static final String ISO_CODE_SEK = "SEK";
    public static final String ISO_CODE_CLP = "CLP";
    public static final String ISO_CODE_BGN = "BGN";
    public static final String ISO_CODE_CZK = "CZK";
    public static final String ISO_CODE_DKK = "DKK";
    public static final String ISO_CODE_HUF = "HUF";
    public static final String ISO_CODE_NOK = "NOK";
    public static final String ISO_CODE_RON = "RON";
    /**
     * Constant dedicated for the currencies which don't use decimal places (CLP, HUF)
     */
    private static final int NO_DECIMAL_PLACES = 0;
    /**
     * Constant dedicated for the currencies which use 2 decimal places (EUR, USD, GBP etc...)
     */
    private static final int DECIMAL_PLACES = 2;
    // Cache of number formats per currency code
    public static final HashMap<String, NumberFormat> CURRENCY_MAP = new HashMap<String, NumberFormat>();

    public static String formatAmount(BigDecimal amount, @NonNull String isoCode) {
        // A null amount is formatted as zero rather than throwing.
        return formatAmount(amount == null ? 0 : amount.doubleValue(), isoCode);
    }

    public static String formatAsNegativeAmount(double amount, String isoCode) {
        String amountString = formatAmount(amount, isoCode);
        // The prefix is a Unicode minus sign and a space placed before the already formatted
        // amount, not the sign NumberFormat would produce itself.
        return String.format("\u2212 %s", amountString);
    }

    public static String getCurrencySymbol(@NonNull String isoCode) {
        final NumberFormat numberFormat = getNumberFormat(isoCode);

        final Currency currency = numberFormat.getCurrency();
        String symbol = currency.getSymbol();

        // Falls back to the ISO code itself when the currency yields no symbol.
        return symbol != null ? symbol : isoCode;
    }

    public static int getDecimalPlaces() {
        // The places follow the current order's currency, so this gives 0 for a CLP or HUF order
        // and 2 for any other.
        final String currency = OrderModel.Instance().getCurrency();
        final NumberFormat numberFormat = getNumberFormat(currency);
        return numberFormat.getMinimumFractionDigits();
    }

    private static String getFallbackCurrencySymbol(String isoCode, double amount) {
        final String fallbackSymbol;
        switch (isoCode) {
            case ISO_CODE_USD:
                fallbackSymbol = "$";
                break;
            case ISO_CODE_GBP:
                fallbackSymbol = "\u00A3";
                break;
            case ISO_CODE_EURO:
                fallbackSymbol = "\u20AC";
                break;
            case ISO_CODE_BRL:
                fallbackSymbol = "R$";
                break;
            case ISO_CODE_PLN:
                fallbackSymbol = "z\u0142";
                break;
            case ISO_CODE_SEK:
                fallbackSymbol = "kr";
                break;
            case ISO_CODE_CLP:
                fallbackSymbol = "$";
                break;
            case ISO_CODE_BGN:
                fallbackSymbol = "\u043B\u0432.";
                break;
            case ISO_CODE_CZK:
                fallbackSymbol = "K\u010D";
                break;
            case ISO_CODE_DKK:
                fallbackSymbol = "kr.";
                break;
            case ISO_CODE_HUF:
                fallbackSymbol = "Ft";
                break;
            case ISO_CODE_NOK:
                fallbackSymbol = "kr";
                break;
            case ISO_CODE_RON:
                // RON is the one case that depends on the amount: only amounts above 1 get "Lei",
                // so 1 or 0.5 get "Leu" and 2 gets "Lei".
                fallbackSymbol = amount > 1 ? "Lei" : "Leu";
                break;
            default:
                // Any other code falls back to itself, so formatAmount's replacement leaves such
                // text unchanged.
                fallbackSymbol = isoCode;
                break;
        }
        return fallbackSymbol;
    }

    public static NumberFormat getNumberFormat(@NonNull String isoCode) {
        // An empty code is rejected here; other invalid codes make Currency.getInstance throw
        // IllegalArgumentException below.
        if (isoCode.isEmpty()) {
            throw new IllegalArgumentException("Currency code can not be empty");
        }
        // The cache is keyed by the exact code string, so "eur" and "EUR" get separate entries,
        // and a format keeps the default locale of its first request even if the locale changes
        // later.
        NumberFormat numberFormat = CURRENCY_MAP.get(isoCode);
        if (numberFormat == null) {
            Locale defaultLocale = Locale.getDefault();

            // On that one Android release the format is built from the language alone, dropping
            // the country and any variant of the default locale.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR2) {
                // Rebuild the locale from the language only
                defaultLocale = new Locale(defaultLocale.getLanguage());
            }

            numberFormat = NumberFormat.getCurrencyInstance(defaultLocale);
            int decimalPlacesCount = DECIMAL_PLACES;
            if (isoCode.equalsIgnoreCase(ISO_CODE_CLP) || isoCode.equalsIgnoreCase(ISO_CODE_HUF)) {
                decimalPlacesCount = NO_DECIMAL_PLACES;
            }
            // Setting both minimum and maximum pins the fraction digits, so a CLP amount of 1234.5
            // shows no decimals while any other code shows exactly two.
            numberFormat.setMinimumFractionDigits(decimalPlacesCount);
            numberFormat.setMaximumFractionDigits(decimalPlacesCount);
            numberFormat.setCurrency(Currency.getInstance(isoCode));

            CURRENCY_MAP.put(isoCode, numberFormat);
        }
        return numberFormat;
    }

    public static String formatAmount(double amount, @NonNull String isoCode) {
        final NumberFormat numberFormat = getNumberFormat(isoCode);
        String result = numberFormat.format(amount);
        // Any colon in the formatted text becomes a comma.
        if (result.contains(":")) {
            result = result.replace(":", ",");
        }
        // A generic currency sign or the raw ISO code in the output is swapped for the fixed
        // symbol; only one replacement runs, the generic sign taking priority.
        if (result.contains("¤") || result.contains(isoCode)) {
            final String fallbackCurrencySymbol = getFallbackCurrencySymbol(isoCode, amount);
            if (result.contains("¤")) {
                result = result.replace("¤", fallbackCurrencySymbol);
            }
            else if (result.contains(isoCode)) {
                result = result.replace(isoCode, fallbackCurrencySymbol);
            }
        }
        if (isoCode.equalsIgnoreCase(ISO_CODE_BRL)) {
            // Brazilian real text written as "BR$" is shortened to "R$".
            result = result.replace("BR$", "R$");
        }
        return result;
    }

    public static BigDecimal roundAmount(BigDecimal value) {
        return roundAmount(value, getDecimalPlaces());
    }

    public static BigDecimal roundAmount(BigDecimal value, int decimalPlaces) {
        // A null value rounds to zero rather than throwing.
        if (value == null) {
            return BigDecimal.ZERO;
        }
        // HALF_UP rounds ties away from zero: 1.005 at two places becomes 1.01 and 1.004 becomes
        // 1.00.
        return value.setScale(decimalPlaces, RoundingMode.HALF_UP);
    }
}
