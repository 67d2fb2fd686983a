/*
 * Refuses to index a committer's commits unless the root config holds a licence with a FishEye
 * part; otherwise it throws a LicensePolicyException that names the committer.
 */
package com.evbevex.fisheye.license;

import com.evbevex.fisheye.LicenseEnforcer;
import com.evbevex.fisheye.LicensePolicyException;
import com.evbevex.fisheye.config.RootConfig;
import com.evbevex.fisheye.infinitydb.InfinityDbHandle;

/**
 * The licence check of the repository scans: a committer's revisions are stored only under a licence.
 */
public class DefaultLicenseEnforcer implements LicenseEnforcer {
    private final RootConfig rootConfig;

    public DefaultLicenseEnforcer(RootConfig rootConfig) {
        this.rootConfig = rootConfig;
    }

    @Override
    public void validateCommitterLimit(String committer, InfinityDbHandle dbh) throws LicensePolicyException {
        // A missing licence object and a licence without FishEye fail the same way. The database
        // handle is not consulted, and the committer name only goes into the message.
        if (rootConfig.getLicense() == null || !rootConfig.getLicense().isFishEye()) {
            throw new LicensePolicyException("Could not index the commits of \"" + committer
                    + "\". Your FishEye license is missing or invalid.");
        }
    }
}
