/*
 * Parses and formats dates: fixed US-locale patterns for GMT timestamps, locale-dependent display
 * formats, a GMT offset string, a card expiry string and an age check. The display formatters are
 * static but set only by configChanged, which the constructor also runs, so it must be called
 * before formatDate, formatDateShort or formatTime and again after a locale change. The parsers
 * never return null; empty, null or unparseable input yields the current time.
 */
package com.fenvevo.merchant.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class TimeUtils {

    /**
     * Its time zone is not set in the static block, so it parses and formats in the default zone.
     */
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd", Locale
            .US);

    private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat
            ("hh:mm", Locale.US);

    /**
     * Z writes and reads a numeric offset like +0000; with the GMT zone set below, formatted
     * output always ends in +0000.
     */
    public static final SimpleDateFormat GMT_FORMAT_FULL = new SimpleDateFormat
            ("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);

    public static final SimpleDateFormat GMT_FORMAT_FULL_MILLI
            =
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZ", Locale.US);

    private static final SimpleDateFormat GMT_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
                                                                            Locale.US);

    /**
     * Used by getGMT for negative offsets; PM below is the pattern for zero and positive offsets.
     */
    private static final String AM = "GMT-%02d:%02d";
    private static final String PM = "GMT+%02d:%02d";

    /**
     * These three are null until configChanged runs.
     */
    private static DateFormat sLocaleShortDateFormat;

    private static DateFormat sLocaleDateFormat;

    private static DateFormat sLocaleTimeFormat;

    static {
        // A GMT zone makes parsing and formatting independent of the device zone; lenient mode
        // rolls out-of-range fields over instead of failing.
        GMT_FORMAT_FULL.setTimeZone(TimeZone.getTimeZone("GMT"));
        GMT_FORMAT_FULL.setLenient(true);
        GMT_FORMAT_FULL_MILLI.setTimeZone(TimeZone.getTimeZone("GMT"));
        GMT_FORMAT_FULL_MILLI.setLenient(true);
        GMT_FORMAT.setTimeZone(TimeZone.getTimeZone("GMT"));
        GMT_FORMAT.setLenient(true);
    }

    public TimeUtils() {
        configChanged();
    }

    /**
     * full selects the T-separated pattern with an offset, otherwise the space-separated GMT
     * pattern; failure returns new Date(), so callers cannot tell a bad string from the present
     * moment.
     */
    public static Date asDate(String date, boolean full) {
        Date result = null;
        try {
            if (date != null && !date.isEmpty()) {
                result = full ? GMT_FORMAT_FULL.parse(date) : GMT_FORMAT.parse(date);
            }
        } catch (Exception e) {
            // Wrong formatted date
        }
        return result != null ? result : new Date();
    }

    public static Date asDateWithMs(String date) {
        // Turns a trailing UTC "Z" into "+0000" so the numeric-offset pattern can parse it;
        // replace changes every "Z" in the string.
        if (date != null && date.contains("Z")) {
            date = date.replace("Z", "+0000");
        }
        Date result = null;
        try {
            if (date != null && !date.isEmpty()) {
                result = GMT_FORMAT_FULL_MILLI.parse(date);
            }
        } catch (Exception e) {
            // Wrong formatted date
        }
        return result != null ? result : new Date();
    }

    /**
     * Parses in the default zone, giving midnight of that day there.
     */
    public static Date asUsLocaleDateOnly(String date) {
        Date result = null;
        try {
            if (date != null && !date.isEmpty()) {
                result = DATE_FORMAT.parse(date);
            }
        } catch (Exception e) {
            // Wrong formatted date
        }
        return result != null ? result : new Date();
    }

    public static void configChanged() {
        sLocaleShortDateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
        sLocaleDateFormat = DateFormat.getDateInstance(DateFormat.LONG);
        sLocaleTimeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
    }

    public static String formatDate(Date date) {
        return sLocaleDateFormat.format(date);
    }

    public static String formatDateShort(Date date) {
        return sLocaleShortDateFormat.format(date);
    }

    public static String formatTime(Date date) {
        return sLocaleTimeFormat.format(date);
    }

    // Time in GMT Format
    public static String getCurrentDateAndTime() {
        return getGMTDateAndTime(new Date());
    }

    /**
     * Month "3" and year "24" give "0324"; a four-digit year is not shortened, and non-numeric
     * input throws NumberFormatException.
     */
    public static String getExpirationDate(String month, String year) {
        return String.format("%02d%02d", Integer.parseInt(month), Integer.parseInt(year));
    }

    // Offset of the default time zone from GMT. Example GMT+02:00
    public static String getGMT() {
        // An offset of -5400000 ms is -90 minutes, so hours is -1 and minutes 30, giving
        // GMT-01:30. The sign comes from offset, not hours, so -30 minutes gives hours 0 and still
        // prints GMT-00:30.
        Date now = new Date();
        long offset = TimeZone.getDefault().getOffset(now.getTime());
        Integer minutes = (int) (offset / (1000 * 60));
        Integer hours = minutes / 60;
        minutes = Math.abs(minutes % 60);
        String time = offset < 0 ? String.format(AM, Math.abs(hours), minutes) : String.format(PM,
                                                                                              hours,
                                                                                              minutes);
        return time;
    }

    // Time in GMT Format
    public static String getGMTDateAndTime(Date date) {
        // Always GMT with a +0000 suffix, regardless of the device zone.
        DateFormat dateFormat = GMT_FORMAT_FULL;
        return dateFormat.format(date);
    }

    public static String getGMTDateAndTime(long date) {
        return getGMTDateAndTime(new Date(date));
    }

    /**
     * True when at least age years have passed by calendar fields: a larger year difference
     * passes, and an equal one needs the birth month earlier than now, or the same month with the
     * birth day not after today. For age 18, born in this month on day 20 while today is day 19,
     * diff_day is 1 and the result is false.
     */
    public static boolean isValidAge(Calendar date, int age) {
        Calendar now = Calendar.getInstance();

        int diff_year = now.get(Calendar.YEAR) - date.get(Calendar.YEAR);

        if (diff_year < age) {
            return false;
        } else if (diff_year == age) {
            int diff_month = now.get(Calendar.MONTH) - date.get(Calendar.MONTH);

            if (diff_month < 0) {
                return false;
            } else if (diff_month == 0) {
                int diff_day = date.get(Calendar.DATE) - now.get(Calendar.DATE);

                if (diff_day > 0) {
                    return false;
                }
            }
        }
        return true;
    }

    public static boolean isValidAge(Date date, int age) {
        Calendar old = Calendar.getInstance();
        old.setTime(date);
        return isValidAge(old, age);
    }

}
