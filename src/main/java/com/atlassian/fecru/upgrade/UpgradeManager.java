package com.atlassian.fecru.upgrade;

/**
 * Runs the upgrade tasks of the repository caches.
 */
public interface UpgradeManager {
}
