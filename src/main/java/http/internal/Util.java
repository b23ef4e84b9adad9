/*
 * Helpers of the http.internal package.
 */
package http.internal;

import java.util.Locale;

public final class Util {

    /**
     * Formats with the US locale, so names do not change with the device's language.
     */
    public static String format(String format, Object... args) {
        return String.format(Locale.US, format, args);
    }
}
