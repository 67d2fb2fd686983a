package com.evbevex.fisheye.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date formatting helpers.
 */
public class DateHelper {

    /** The last millisecond of the date's day in the time zone. */
    public static Date getEndOfDay(Date date, TimeZone timezone) {
        java.util.Calendar day = java.util.Calendar.getInstance(timezone);
        // The day is the date's day in the given zone, not in the default zone.
        day.setTime(date);
        day.set(java.util.Calendar.HOUR_OF_DAY, 23);
        day.set(java.util.Calendar.MINUTE, 59);
        day.set(java.util.Calendar.SECOND, 59);
        day.set(java.util.Calendar.MILLISECOND, 999);
        return day.getTime();
    }

    /** The date in GMT, as "21 Mar 2018 00:00:00 GMT". */
    public static String toGmtString(Date date) {
        // A new formatter on each call, since SimpleDateFormat is not thread-safe; Locale.US keeps
        // the month names English.
        SimpleDateFormat format = new SimpleDateFormat("d MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(date);
    }

    /** How long from one time to a later one, in its largest unit: "5 minutes", "2 days". */
    public static String age(long from, long to) {
        // A "to" before "from" counts as zero, giving "0 seconds".
        long seconds = Math.max(0, to - from) / 1000;
        // A month counts as 30 days and a year as 365. Values are truncated: 90 seconds gives "1
        // minute", 13 days "1 week".
        long[] units = {365 * 24 * 3600, 30 * 24 * 3600, 7 * 24 * 3600, 24 * 3600, 3600, 60, 1};
        String[] names = {"year", "month", "week", "day", "hour", "minute", "second"};
        for (int i = 0; i < units.length; i++) {
            long n = seconds / units[i];
            if (n > 0 || i == units.length - 1) {
                return n + " " + names[i] + (n == 1 ? "" : "s");
            }
        }
        return "";
    }
}
