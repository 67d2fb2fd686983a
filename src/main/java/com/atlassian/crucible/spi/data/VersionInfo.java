/*
 * Pairs the server's release number with its build date, both kept as unparsed strings fixed at
 * construction.
 */
package com.atlassian.crucible.spi.data;

/**
 * The version of the server.
 */
public class VersionInfo {
    private final String releaseNumber;
    private final String buildDate;

    public VersionInfo(String releaseNumber, String buildDate) {
        this.releaseNumber = releaseNumber;
        this.buildDate = buildDate;
    }

    public String getReleaseNumber() {
        return releaseNumber;
    }

    public String getBuildDate() {
        return buildDate;
    }
}
