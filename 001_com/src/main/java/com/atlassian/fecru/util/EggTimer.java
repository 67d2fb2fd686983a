package com.atlassian.fecru.util;

/**
 * Tells when a time limit, set from now, has passed.
 */
public class EggTimer {
    private final long end;

    public EggTimer(long millis) {
        end = System.currentTimeMillis() + millis;
    }

    public boolean isTimeExpired() {
        return System.currentTimeMillis() >= end;
    }
}
