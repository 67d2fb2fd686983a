// Stand-in for the licence library's com.atlassian.extras.common.LicenseException, written from its callers.
package com.atlassian.extras.common;

public class LicenseException extends RuntimeException {
    public LicenseException(String message) {
        super(message);
    }
}
