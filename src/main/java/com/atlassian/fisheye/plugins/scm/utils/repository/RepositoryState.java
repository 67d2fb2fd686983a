/*
 * Defines three constants for a repository's state: unknown, available or unavailable.
 */
package com.atlassian.fisheye.plugins.scm.utils.repository;

public enum RepositoryState
{
    UNKNOWN,
    AVAILABLE,
    UNAVAILABLE;
}
