/*
 * Builds URLs carrying the device's default locale as query parameters, in Java form such as
 * "en_US" or dashed as "en-US", optionally with the language or the user's business country code.
 */
package com.fenvevo.merchant.util;

import android.net.Uri;
import android.support.annotation.NonNull;

import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.UserModel;

import java.util.Locale;

public class LocaleUtils {
    private LocaleUtils() {
        // this should not be initialized
    }

    /**
     * Produces e.g. base?locale=en-US&country=<code>, the country read from the user model held by
     * CoreState.
     */
    public static Uri appendUriWithDashedLocaleAndCountryParameters(@NonNull String baseUrl) {
        return appendUriWithDashedLocaleParameter(baseUrl).buildUpon()
                .appendQueryParameter("country", CoreState.Instance().get(UserModel.class).getBusinessCountryCode())
                .build();
    }

    private static Uri appendUriWithDashedLocaleParameter(@NonNull String baseUrl) {
        return Uri.parse(baseUrl).buildUpon()
                .appendQueryParameter("locale", getDashedLocale())
                .build();
    }

    public static Uri appendUriWithLocaleParameter(@NonNull String baseUrl) {
        return Uri.parse(baseUrl).buildUpon()
                .appendQueryParameter("locale", Locale.getDefault().toString())
                .build();
    }

    /**
     * Adds the locale in underscore form plus the bare language, e.g. locale=en_US&lang=en.
     */
    public static Uri appendUrlWithLanguageAndLocaleParameters(@NonNull String baseUrl) {
        return appendUriWithLocaleParameter(baseUrl).buildUpon()
                .appendQueryParameter("lang", Locale.getDefault().getLanguage())
                .build();
    }

    public static String getDashedLocale() {
        // Only the first underscore is replaced, e.g. "en_US" becomes "en-US".
        return Locale.getDefault().toString().replaceFirst("_", "-");
    }

    public static String getLowerCaseLocale() {
        // e.g. "en_US" becomes "en-us".
        return getDashedLocale().toLowerCase();
    }
}
