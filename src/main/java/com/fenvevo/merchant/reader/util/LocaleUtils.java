/*
 * Turns the default locale string into a dashed tag by replacing only the first underscore, so
 * en_US becomes en-US, or en-us in lower case.
 */
package com.fenvevo.merchant.reader.util;

import java.util.Locale;

public class LocaleUtils {

    public static String getDashedLocale() {
        return Locale.getDefault().toString().replaceFirst("_", "-");
    }

    public static String getLowerCaseLocale() {
        return getDashedLocale().toLowerCase();
    }

}
