/*
 * Formats dates as GMT timestamps and builds short expiry and offset strings. A single shared
 * SimpleDateFormat, set to GMT and made lenient in the static block, backs every timestamp method,
 * so their output is in GMT whatever the device's time zone.
 */
package com.fenvevo.merchant.reader.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Provides utility methods to work with date and time.
 */
public class TimeUtils {
    /**
     * The pattern is chosen by the sign of the current offset; these names do not refer to time of
     * day.
     */
    private static final String AM = "GMT-%02d:%02d";
    private static final String PM = "GMT+%02d:%02d";

    public static final long SECONDS_TO_MILLISECONDS = 1000L;
    /**
     * Because the zone is GMT, the Z in the pattern always prints +0000.
     */
    public static final SimpleDateFormat GMT_FORMAT_FULL = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);

    static {
        GMT_FORMAT_FULL.setTimeZone(TimeZone.getTimeZone("GMT"));
        GMT_FORMAT_FULL.setLenient(true);
    }

    /**
     * @return the current date and time in the format: yyyy-MM-dd'T'HH:mm:ssZ
     */
    public static String getCurrentDateAndTime() {
        return GMT_FORMAT_FULL.format(new Date());
    }

    /**
     * @param expMonth month is expecting a integer like 1,2,3
     * @param expYear  year is expecting a integer like 16,20,25
     * @return expiration date for the given month and year in the format MMyy.
     */
    public static String getExpirationDate(String expMonth, String expYear) {
        // Each part is zero-padded to two digits, so 3 and 25 give 0325. Non-numeric input throws
        // NumberFormatException, and values of 100 or more print with more than two digits.
        return String.format("%02d%02d", Integer.parseInt(expMonth), Integer.parseInt(expYear));
    }

    /**
     * Get the current timezone offset in the format GMT(+/-)HH:MM
     *
     * @return Current timezone offset.
     */
    public static String getGMT() {
        final Date currentDate = new Date();
        // getOffset includes daylight saving at the current instant. For example, +05:30 is 19800
        // s, which is 330 min, giving 5 h and 30 min.
        final int timezoneOffsetInSeconds = TimeZone.getDefault().getOffset(currentDate.getTime()) / 1000;
        final int offsetInMinutes = timezoneOffsetInSeconds / 60;
        // abs is applied after the division, so negative offsets give positive parts: -210 min
        // gives 3 h and 30 min with the minus pattern.
        final int hours = Math.abs(offsetInMinutes / 60);
        final int minutes = Math.abs(offsetInMinutes % 60);
        // ENGLISH keeps the digits ASCII whatever the default locale is.
        return String.format(Locale.ENGLISH, (offsetInMinutes < 0 ? AM : PM), hours, minutes);
    }

    /**
     * Get the date and time in GMT format.
     *
     * @param unixMillis the UNIX time represented in milliseconds
     * @return the date and time in GMT format.
     */
    public static String getGMTDateAndTime(long unixMillis) {
        return getGMTDateAndTime(new Date(unixMillis));
    }

    /**
     * Get the date and time in GMT format.
     *
     * @param date the date time instance
     * @return the date and time in GMT format.
     */
    public static String getGMTDateAndTime(Date date) {
        return GMT_FORMAT_FULL.format(date);
    }
}
