package com.evbevex.fisheye.rep.impl;

import com.evbevex.fisheye.LicenseEnforcer;
import com.evbevex.fisheye.infinitydb.InfinityDbHandle;

/**
 * Enforces no limit: for the commands that only read a repository and store nothing.
 */
public class NullLicenseEnforcer implements LicenseEnforcer {
    /**
     * Accepts every committer, including null, and never reads the handle.
     */
    @Override
    public void validateCommitterLimit(String committer, InfinityDbHandle dbh) {
    }
}
