package kd.hr.hbp.common.util;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/** Stand-in for the HR base platform: date helpers. */
public class HRDateTimeUtils {

    /** A date written "yyyy-MM-dd" (a time after it, "yyyy-MM-dd HH:mm:ss", is read too). */
    public static Date parseDate(String text) throws ParseException {
        String pattern = text.trim().length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd";
        return new SimpleDateFormat(pattern).parse(text.trim());
    }

    /** The day of a timestamp, "yyyy-MM-dd". */
    public static String getTrancateDateFromTimestamp(Timestamp time) {
        return new SimpleDateFormat("yyyy-MM-dd").format(time);
    }

    /** The whole days from the second date to the first (negative when the first is the earlier). */
    public static long dateDiff(Date first, Date second) {
        return TimeUnit.MILLISECONDS.toDays(first.getTime() - second.getTime());
    }
}
