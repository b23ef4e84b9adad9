package app.emv;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** The current time as yyyyMMddHHmmss. */
public class TimeStamp {
    public static String now() {
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.ROOT).format(new Date());
    }
}
