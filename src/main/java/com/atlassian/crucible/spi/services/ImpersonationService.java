package com.atlassian.crucible.spi.services;

/**
 * Runs work with the rights of the program itself, on behalf of a plugin.
 */
public interface ImpersonationService {
    <T, E extends Throwable> T doPrivilegedAction(String pluginKey, Operation<T, E> operation) throws E;
}
