package com.atlassian.fecru.locks;

/**
 * A lock that goes to the waiting thread of highest priority first.
 */
public interface PriorityLock {
    /**
     * Blocks until granted; waiters with higher priority values are served first.
     */
    void lock(int priority);

    void unlock();

    /** Whether the current thread holds the lock. */
    boolean hasLock();
}
