package com.evbevex.fisheye.rep;

import com.evbevex.fisheye.LicenseEnforcer;

/**
 * Scans a repository into its cache and serves it.
 */
public interface RepositoryEngine {
    void init() throws DbException;

    void setLicenseEnforcer(LicenseEnforcer licenseEnforcer);
}
