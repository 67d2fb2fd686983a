package com.atlassian.crucible.spi.services;

/**
 * Work done on behalf of someone else (ImpersonationService).
 */
public interface Operation<T, E extends Throwable> {
    /**
     * E is the exception type that doPrivilegedAction declares in turn.
     */
    T perform() throws E;
}
