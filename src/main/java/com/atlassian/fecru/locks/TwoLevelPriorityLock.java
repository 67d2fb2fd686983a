/*
 * Grants the lock to one owner thread at a time, counting re-entrant holds, with all state changed
 * under the object's monitor. A caller at or above HIGH counts itself in highWaiting while
 * waiting, and a free lock is not taken by a low caller while that count is above zero.
 */
package com.atlassian.fecru.locks;

/**
 * A re-entrant priority lock: a waiting thread of priority 100 or more goes before the others.
 */
public class TwoLevelPriorityLock implements PriorityLock {
    private static final int HIGH = 100;

    private Thread owner;
    private int holds;
    private int highWaiting;

    @Override
    public synchronized void lock(int priority) {
        Thread me = Thread.currentThread();
        boolean high = priority >= HIGH;
        if (high) {
            highWaiting++;
        }
        try {
            // Waits while another thread owns the lock, or while it is free but this caller is low
            // and high callers wait; an owner re-entering passes straight through.
            while (owner != null && owner != me || owner == null && !high && highWaiting > 0) {
                wait();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted waiting for the lock", e);
        } finally {
            // Runs on interrupt too, so an interrupted high waiter does not leave low waiters
            // blocked.
            if (high) {
                highWaiting--;
            }
        }
        owner = me;
        holds++;
    }

    @Override
    public synchronized void unlock() {
        if (owner != Thread.currentThread()) {
            throw new IllegalMonitorStateException("Lock not held by " + Thread.currentThread());
        }
        if (--holds == 0) {
            owner = null;
            notifyAll();
        }
    }

    @Override
    public synchronized boolean hasLock() {
        return owner == Thread.currentThread();
    }
}
