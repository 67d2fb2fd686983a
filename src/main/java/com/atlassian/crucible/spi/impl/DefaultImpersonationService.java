package com.atlassian.crucible.spi.impl;

import com.atlassian.crucible.spi.services.ImpersonationService;
import com.atlassian.crucible.spi.services.Operation;

/**
 * Runs a plugin's privileged work. The services it calls check no caller's rights, so the work just runs.
 */
public class DefaultImpersonationService implements ImpersonationService {
    /**
     * Runs the operation on the calling thread and lets whatever it throws pass through. pluginKey
     * is not used.
     */
    public <T, E extends Throwable> T doPrivilegedAction(String pluginKey, Operation<T, E> operation) throws E {
        return operation.perform();
    }
}
