package com.obvania.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date and time helpers; everything works in the default time zone.
 */
public class DateUtil {

    private static final String DefaultFormat = "yyyy/MM/dd HH:mm:ss";

    /**
     * Splits seconds into {days, hours, minutes, seconds}.
     */
    public static int[] GetTimeSpan(long seconds) {
        return new int[]{
                (int) (seconds / 86400),
                (int) (seconds % 86400 / 3600),
                (int) (seconds % 3600 / 60),
                (int) (seconds % 60)};
    }

    /**
     * Formats ms as "yyyy/MM/dd HH:mm:ss".
     */
    public static String ToString(long ms) {
        return ToString(ms, DefaultFormat);
    }

    public static String ToString(long ms, String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(new Date(ms));
    }

    /**
     * Parses "yyyy/M/d H:m:s" (padded or not); bad text gives null.
     */
    public static Date fromString(String value) {
        try {
            return new SimpleDateFormat("yyyy/M/d H:m:s", Locale.US).parse(value);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Current UTC offset of the default time zone in minutes, DST included (e.g. 480).
     */
    public static int GetSystemTimeZone() {
        return TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000;
    }

    /**
     * Number of days in the month (1-12) of that year.
     */
    public static int GetMaxDayByYearMonth(int year, int month) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month - 1, 1);
        return calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
    }
}
