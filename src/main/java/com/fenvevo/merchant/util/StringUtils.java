/*
 * Null-tolerant string helpers for case-insensitive matching, null and empty substitution,
 * whitespace removal, digit extraction into an int, and conversion of words or
 * underscore-separated text to capitalised CamelCase. convertToCamelCase combines isCamelCase and
 * upperCaseFirstLetter; the private constructor prevents instances.
 */
package com.fenvevo.merchant.util;

import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtils {

    /**
     * Matches one or two capitalised runs of letters, e.g. "Name" or "FirstName";
     * "FirstMiddleName", "ID" and strings with digits do not match.
     */
    private static final Pattern CAMEL_CASE_PATTERN = Pattern.compile("^[A-Z][a-z]+([A-Z][a-z]+)?$");

    private StringUtils() {
    }

    /**
     * Null on either side gives false and an empty search gives true; otherwise each offset from
     * the end back to 0 is tried with regionMatches ignoring case. Example: "Hello" and "LL" tries
     * start 3 ("lo"), then start 2 ("ll") and returns true.
     */
    public static boolean containsIgnoreCase(String str, String searchStr) {
        if (str == null || searchStr == null) {
            return false;
        }
        final int searchLength = searchStr.length();
        if (searchLength == 0) {
            return true;
        }
        // When searchStr is longer than str the start is negative, the loop never runs and the
        // result is false.
        for (int start = str.length() - searchLength; start >= 0; start--) {
            if (str.regionMatches(true, start, searchStr, 0, searchLength)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Input must not be null, since the matcher throws on null. "ORDER_ID" lowercases and splits
     * into "order" and "id", giving "OrderId"; "status" has no underscore and becomes "Status";
     * empty pieces from "a__b" add nothing, giving "AB".
     */
    public static String convertToCamelCase(String inputString) {
        if (isCamelCase(inputString)) {
            return inputString;
        }

        if (!inputString.contains("_")) {
            return upperCaseFirstLetter(inputString);
        }

        String[] separatedWords = inputString.toLowerCase().split("_");
        StringBuilder outputStringBuffer = new StringBuilder();
        for (String word : separatedWords) {
            outputStringBuffer.append(upperCaseFirstLetter(word));
        }
        return outputStringBuffer.toString();
    }


    /**
     * Return the string or null if it's empty
     *
     * @param str - original string
     * @return null if string is null or empty
     */
    public static String emptyToNull(String str) {
        return TextUtils.isEmpty(str) ? null : str;
    }

    /**
     * Two nulls count as equal; null against non-null is false.
     */
    public static boolean equalsIgnoreCase(String original, String compare) {
        return original == null ? compare == null
                                : original.equalsIgnoreCase(compare);
    }

    /**
     * Falls back to altStr when str is null or empty, then maps a null result to "", so the return
     * is never null.
     */
    public static String getAltString(String str, String altStr) {
        if (str == null || str.isEmpty()) {
            str = altStr;
        }
        return getSafeString(str);
    }

    private static boolean isCamelCase(String inputString) {
        Matcher m = CAMEL_CASE_PATTERN.matcher(inputString);
        return m.matches();
    }

    /**
     * The \s class removes spaces, tabs and line breaks anywhere in the string, not only at the
     * ends; null input throws.
     */
    public static String removeWhiteSpaces(final String input) {
        return input.replaceAll("\\s", "");
    }

    /**
     * Keeps only digit characters and parses them, so "12a-3" gives 123 and the sign is dropped.
     * Null or no digits gives 0; digits too large for an int, such as "99999999999", give
     * Integer.MAX_VALUE.
     */
    public static int toSafeInteger(final String numericString) {
        if (numericString == null) {
            return 0;
        }

        StringBuilder validDigits = new StringBuilder();
        char[] chars = numericString.toCharArray();

        for (int i = 0; i < chars.length; i++) {
            if (Character.isDigit(chars[i])) {
                validDigits.append(chars[i]);
            }
        }

        int integerValue;
        try {
            integerValue = (validDigits.length() > 0) ? Integer.parseInt(validDigits.toString()) : 0;
        } catch (NumberFormatException e) {
            if (validDigits.length() > 0) {
                integerValue = Integer.MAX_VALUE;
            } else {
                throw e;
            }
        }

        return integerValue;
    }

    /**
     * Uppercases the first character and lowercases the rest, so "oRDER" becomes "Order"; an empty
     * string returns "".
     */
    private static String upperCaseFirstLetter(final String withoutFirstLetterCapitalized) {
        StringBuilder properCapitalized = new StringBuilder("");
        if (withoutFirstLetterCapitalized.isEmpty()) {
            return properCapitalized.toString();
        }
        properCapitalized.append(withoutFirstLetterCapitalized.substring(0, 1).toUpperCase())
                .append(withoutFirstLetterCapitalized.substring(1).toLowerCase());
        return properCapitalized.toString();
    }

    public static String getSafeString(String val) {
        return val != null ? val : "";
    }

}
