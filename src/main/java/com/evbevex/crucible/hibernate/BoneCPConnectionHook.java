package com.evbevex.crucible.hibernate;

import com.evbevex.fisheye.logging.Logs;
import com.jolbox.bonecp.hooks.AbstractConnectionHook;
import com.jolbox.bonecp.hooks.AcquireFailConfig;

/**
 * Logs the database connections that the pool fails to open.
 */
public class BoneCPConnectionHook extends AbstractConnectionHook {
    public boolean onAcquireFail(Throwable t, AcquireFailConfig acquireConfig) {
        Logs.APP_LOG.warn("Failed to open a database connection: " + t.getMessage());
        // Returns the default hook's answer, so the pool acts as it would without this hook; only
        // the warning is added.
        return super.onAcquireFail(t, acquireConfig);
    }
}
