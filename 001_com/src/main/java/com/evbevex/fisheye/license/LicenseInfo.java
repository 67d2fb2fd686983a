package com.evbevex.fisheye.license;

/**
 * The licence this instance runs under, as loaded from config.xml.
 */
public class LicenseInfo {
}
