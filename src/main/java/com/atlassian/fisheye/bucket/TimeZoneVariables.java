package com.atlassian.fisheye.bucket;

/**
 * Time in the units the indexes keep it in.
 */
public class TimeZoneVariables {
    /** The whole hours since the epoch of a time. */
    public static int reduceMillisToHours(long millis) {
        // Truncates toward zero: 7,199,999 ms gives 1, and a time before the epoch rounds up
        // toward zero.
        return (int) (millis / (3600 * 1000L));
    }
}
