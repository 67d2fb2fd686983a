package com.atlassian.fisheye.spi.services;

import com.atlassian.fisheye.spi.data.RepositoryDataFE;

/**
 * The repositories of this instance as plugins see them.
 */
public interface RepositoryService {
    /**
     * Null when no repository has that name.
     */
    RepositoryDataFE getRepositoryInfo(String name);
}
