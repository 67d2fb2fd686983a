/*
 * Copies a repository handle's name and display name into a new RepositoryDataFE on each call.
 */
package com.atlassian.fisheye.spi.impl;

import com.atlassian.fisheye.spi.data.RepositoryDataFE;
import com.evbevex.fisheye.rep.RepositoryHandle;

/**
 * Makes the data plugins see of repositories.
 */
public class RepositoryDataFactory {
    public RepositoryDataFE fromHandle(RepositoryHandle handle) {
        return new RepositoryDataFE(handle.getName(), handle.getDisplayName());
    }
}
