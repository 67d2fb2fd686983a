/*
 * Adds up, per operation name, how often it ran and its total milliseconds, merges the totals of
 * other instances into this one, and logs them in name order. Every method locks this instance.
 */
package com.atlassian.util;

import com.evbevex.fisheye.logging.Logs;

import java.util.Map;
import java.util.TreeMap;

/**
 * Times spent on named indexing operations, added up.
 */
public class IndexingStats {
    /**
     * Each value is {count, total milliseconds}; the TreeMap makes dump log the names in sorted
     * order.
     */
    private final Map<String, long[]> operations = new TreeMap<String, long[]>();

    /**
     * The description is not stored.
     */
    public synchronized void addOperation(String name, String description, long millis) {
        long[] stats = operations.computeIfAbsent(name, k -> new long[2]);
        stats[0]++;
        stats[1] += millis;
    }

    public synchronized void addStats(IndexingStats other) {
        // The lock on this instance is taken first, then the lock on the other one, so the other's
        // map cannot change while it is copied.
        synchronized (other) {
            for (Map.Entry<String, long[]> e : other.operations.entrySet()) {
                long[] stats = operations.computeIfAbsent(e.getKey(), k -> new long[2]);
                stats[0] += e.getValue()[0];
                stats[1] += e.getValue()[1];
            }
        }
    }

    public synchronized void dump() {
        for (Map.Entry<String, long[]> e : operations.entrySet()) {
            Logs.APP_LOG.debug(e.getKey() + ": " + e.getValue()[0] + " times, " + e.getValue()[1] + " ms");
        }
    }
}
