package com.atlassian.fecru.search.common.api;

import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * How far back a quick search looks.
 */
public enum QuickSearchTimeBucket {
    /**
     * Days back from now. -1 means no limit, and a month is a fixed 30 days.
     */
    ANY_DATE(-1), LAST_DAY(1), LAST_WEEK(7), LAST_MONTH(30), LAST_YEAR(365);

    private final int days;

    QuickSearchTimeBucket(int days) {
        this.days = days;
    }

    /** When the bucket starts: that many days before now (the epoch for any date). */
    public StartTime getStartTime() {
        // 24L makes the product a long: 365 days is 31,536,000,000 ms, which is beyond the int
        // range.
        return new StartTime(days < 0 ? 0 : System.currentTimeMillis() - days * 24L * 3600 * 1000);
    }

    /** A point in time. */
    public static class StartTime {
        private final long millis;

        StartTime(long millis) {
            this.millis = millis;
        }

        public long getMillis() {
            return millis;
        }

        public GregorianCalendar toGregorianCalendar() {
            // In UTC, so the calendar's fields do not depend on the server's time zone.
            GregorianCalendar calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
            calendar.setTimeInMillis(millis);
            return calendar;
        }
    }
}
