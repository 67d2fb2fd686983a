package com.atlassian.fisheye.activity;

/**
 * Bounds how long an activity search may run.
 */
public class ActivitySearchMonitor {
    private final long timeoutMillis;

    public ActivitySearchMonitor(long timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
    }

    /** When a search started now must end. */
    public long deadline() {
        // Counted from each call, so a timeout of 5000 called at 1000 gives 6000.
        return System.currentTimeMillis() + timeoutMillis;
    }
}
