package com.atlassian.fisheye.spi.impl;

import com.atlassian.crucible.spi.services.NotFoundException;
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

    public RepositoryDataFE getRepositoryInfo(String name) {
        RepositoryHandle handle = repositoryManager.getRepository(name);
        if (handle == null) {
            throw new IllegalArgumentException(new NotFoundException("No repository " + name));
        }
        return new RepositoryDataFE(handle.getName(), handle.getDisplayName());
    }
}
