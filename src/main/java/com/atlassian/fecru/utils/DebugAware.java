package com.atlassian.fecru.utils;

/**
 * A component that changes its behaviour when debug logging is switched on or off.
 */
public interface DebugAware {
    /**
     * Called with true when debug logging is switched on and false when it is switched off.
     */
    void setDebug(boolean debug);
}
