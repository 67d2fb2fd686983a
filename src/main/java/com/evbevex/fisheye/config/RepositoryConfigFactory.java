package com.evbevex.fisheye.config;

import com.evbevex.fisheye.LicenseEnforcer;
import com.evbevex.fisheye.RepositoryConfig;
import com.evbevex.fisheye.config1.RepositoryType;

/**
 * Makes a repository's configuration from its element of config.xml.
 */
public interface RepositoryConfigFactory {
    /**
     * The license enforcer comes with each call; the factory does not hold it.
     */
    RepositoryConfig createRepositoryConfig(RepositoryType definition, LicenseEnforcer licenseEnforcer);
}
