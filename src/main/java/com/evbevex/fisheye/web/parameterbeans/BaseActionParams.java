/*
 * Keeps a repository name and cookie preferences; the repository's configuration is looked up by
 * name when asked for.
 */
package com.evbevex.fisheye.web.parameterbeans;

import com.evbevex.fisheye.RepositoryConfig;
import com.evbevex.fisheye.config.RepositoryManager;
import com.evbevex.fisheye.config.SpringContext;
import com.evbevex.fisheye.web.CookiePreferences;

/**
 * What every page of a repository knows: the repository and the browser's preferences.
 */
public class BaseActionParams {
    private final String repositoryName;
    private final CookiePreferences preferences;

    public BaseActionParams(String repositoryName, CookiePreferences preferences) {
        this.repositoryName = repositoryName;
        this.preferences = preferences;
    }

    public String getRepositoryName() {
        return repositoryName;
    }

    public RepositoryConfig getRepositoryConfig() {
        // The manager is fetched from the Spring context on each call, and the repository is
        // looked up by name each time; nothing is cached here.
        RepositoryManager repositoryManager = SpringContext.getComponent("repositoryManager");
        return repositoryManager.getRepository(repositoryName).getCfg();
    }
}
