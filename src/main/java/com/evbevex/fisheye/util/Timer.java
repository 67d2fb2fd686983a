/*
 * Measures wall-clock time from construction until end is called. It logs the elapsed milliseconds
 * at debug level with an optional result text, and returns them.
 */
package com.evbevex.fisheye.util;

import com.evbevex.fisheye.logging.Logs;

/**
 * Logs (at debug) how long a named operation took.
 */
public class Timer {
    private final String name;
    private final long start = System.currentTimeMillis();

    public Timer(String name) {
        this.name = name;
    }

    public long end() {
        return end(null);
    }

    public long end(String result) {
        long took = System.currentTimeMillis() - start;
        // Without a result, the message ends in "null".
        Logs.APP_LOG.debug(name + " took " + took + " ms: " + result);
        return took;
    }
}
