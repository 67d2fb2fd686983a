package com.atlassian.fecru.user;

/**
 * Which authenticator vouched for a login.
 */
public enum AuthType {
    /**
     * The only constant, so any stored AuthType is this one.
     */
    EMBEDDED_CROWD
}
