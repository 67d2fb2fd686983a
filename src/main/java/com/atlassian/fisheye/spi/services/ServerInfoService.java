package com.atlassian.fisheye.spi.services;

import com.atlassian.crucible.spi.data.VersionInfo;

import java.util.TimeZone;

/**
 * What plugins may know of this server: version, product, time zone and (for logged-in callers) its folders.
 */
public interface ServerInfoService {
    TimeZone getServerTimeZone();

    String getAppHome();

    String getInstanceDir();

    VersionInfo getProductVersionInfo();

    boolean isFishEye();

    boolean isCrucible();

    String getProductName();
}
