// Stand-in for the maker's licence library (atlassian-extras), written from its callers (LicenseUtils).
// Not the maker's code.
package com.atlassian.extras.api;

/**
 * The kind of a licence.
 */
public enum LicenseType {
    COMMERCIAL,
    COMMUNITY,
    OPEN_SOURCE
}
