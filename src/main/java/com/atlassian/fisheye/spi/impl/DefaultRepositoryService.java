package com.atlassian.fisheye.spi.impl;

import com.atlassian.fisheye.spi.data.RepositoryDataFE;
import com.atlassian.fisheye.spi.services.RepositoryService;
import com.evbevex.fisheye.config.RepositoryManager;
import com.evbevex.fisheye.rep.RepositoryHandle;

/**
 * The repositories of config.xml for plugins.
 */
public class DefaultRepositoryService implements RepositoryService {
    private final RepositoryManager repositoryManager;

    public DefaultRepositoryService(RepositoryManager repositoryManager) {
        this.repositoryManager = repositoryManager;
    }

    /** The repository of the name, or null for none (the release report tells so). */
    public RepositoryDataFE getRepositoryInfo(String name) {
        RepositoryHandle handle = repositoryManager.getRepository(name);
        // An unknown name yields null rather than an exception.
        return handle == null ? null : new RepositoryDataFE(handle.getName(), handle.getDisplayName());
    }
}
