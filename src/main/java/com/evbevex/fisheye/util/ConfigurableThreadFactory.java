/*
 * Creates threads for an executor, each named after the factory's name and a running number, and
 * each a daemon or not as configured.
 */
package com.evbevex.fisheye.util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Makes named threads, daemons or not.
 */
public class ConfigurableThreadFactory implements ThreadFactory {
    private final String name;
    private final boolean daemon;
    private final AtomicInteger count = new AtomicInteger();

    public ConfigurableThreadFactory(String name, boolean daemon) {
        this.name = name;
        this.daemon = daemon;
    }

    @Override
    public Thread newThread(Runnable r) {
        // The counter is incremented before use, so the threads are named name-1, name-2 and so
        // on, and the atomic counter keeps names distinct when threads are created concurrently.
        Thread thread = new Thread(r, name + "-" + count.incrementAndGet());
        thread.setDaemon(daemon);
        return thread;
    }
}
