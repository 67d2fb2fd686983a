package com.evbevex.fisheye;

import com.evbevex.fisheye.infinitydb.InfinityDbHandle;

/**
 * Holds a repository's scans to the limits of the instance's licence.
 */
public interface LicenseEnforcer {
    /** Fails when a new committer would take the instance past its licensed committers. */
    void validateCommitterLimit(String committer, InfinityDbHandle dbh) throws LicensePolicyException;
}
