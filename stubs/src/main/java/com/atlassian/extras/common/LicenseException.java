// Stand-in for the maker's licence library (atlassian-extras), written from its callers. Not the maker's code.
package com.atlassian.extras.common;

/**
 * A licence key or licence that can't be used. Unchecked: LicenseUtils throws it from methods that don't declare it.
 */
public class LicenseException extends RuntimeException {
    public LicenseException(String message) {
        super(message);
    }
}
