package com.evbevex.fisheye.rep.impl;

import com.evbevex.fisheye.LicenseEnforcer;

/**
 * Enforces no limit: for the commands that only read a repository and store nothing.
 */
public class NullLicenseEnforcer implements LicenseEnforcer {
}
