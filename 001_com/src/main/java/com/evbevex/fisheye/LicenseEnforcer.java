package com.evbevex.fisheye;

/**
 * Holds a repository's scans to the limits of the instance's licence.
 */
public interface LicenseEnforcer {
}
