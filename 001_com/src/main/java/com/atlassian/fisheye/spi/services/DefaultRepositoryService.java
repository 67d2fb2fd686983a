package com.atlassian.fisheye.spi.services;

import com.atlassian.fisheye.spi.data.RepositoryDataFE;
import com.evbevex.fisheye.config.RepositoryManager;
import com.evbevex.fisheye.rep.RepositoryHandle;

import javax.annotation.Resource;

/**
 * The repositories of config.xml as plugins see them.
 */
public class DefaultRepositoryService implements RepositoryService {
    @Resource
    private RepositoryManager repositoryManager;

    /** The repository of the name, or null for none. */
    public RepositoryDataFE getRepositoryInfo(String name) {
        RepositoryHandle handle = repositoryManager.getRepository(name);
        return handle == null ? null : new RepositoryDataFE(handle.getName(), handle.getName());
    }
}
