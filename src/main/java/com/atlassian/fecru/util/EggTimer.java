package com.atlassian.fecru.util;

/**
 * Tells when a time limit, set from now, has passed.
 */
public class EggTimer {
    /** A timer that never runs out. */
    public static final EggTimer UNLIMITED_TIMER = new EggTimer(Long.MAX_VALUE / 2);

    private final long end;

    public EggTimer(long millis) {
        // Now plus millis must stay below Long.MAX_VALUE. Halving it keeps the unlimited timer
        // from overflowing.
        end = System.currentTimeMillis() + millis;
    }

    public boolean isTimeExpired() {
        return System.currentTimeMillis() >= end;
    }
}
