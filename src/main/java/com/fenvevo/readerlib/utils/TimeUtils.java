package com.fenvevo.readerlib.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class TimeUtils {

    private TimeUtils() {
    }

    /**
     * @return the date in GMT as yyyy-MM-dd'T'HH:mm:ssZ
     */
    public static String getGMTFormatFullDate(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(date);
    }
}
