/*
 * Looks a changeset up by repository name and id in that repository's revision cache. It copies
 * the changeset's id, author, comment, date and one branch into a ChangesetDataFE.
 */
package com.atlassian.fisheye.spi.impl;

import com.atlassian.fisheye.spi.data.ChangesetDataFE;
import com.atlassian.fisheye.spi.services.RevisionDataService;
import com.evbevex.fisheye.cache.RevisionCache;
import com.evbevex.fisheye.config.RepositoryManager;
import com.evbevex.fisheye.rep.ChangeSet;
import com.evbevex.fisheye.rep.RepositoryHandle;

/**
 * The changesets of the running repositories' caches for plugins.
 */
public class DefaultRevisionDataService implements RevisionDataService {
    private final RepositoryManager repositoryManager;

    public DefaultRevisionDataService(RepositoryManager repositoryManager) {
        this.repositoryManager = repositoryManager;
    }

    public ChangesetDataFE getChangeset(String repositoryName, String csid) {
        RepositoryHandle handle = repositoryManager.getRepository(repositoryName);
        RevisionCache cache = handle == null ? null : handle.getRevisionCache();
        ChangeSet cs = cache == null ? null : cache.getChangeSet(csid);
        // An unknown repository, a repository without a revision cache and an unknown id all end
        // here, as the same IllegalArgumentException.
        if (cs == null) {
            throw new IllegalArgumentException("No changeset " + csid + " in repository " + repositoryName);
        }
        // Only one branch is passed on: the first the branch collection yields, or null when the
        // changeset has none.
        String branch = cs.getBranches().isEmpty() ? null : cs.getBranches().iterator().next();
        return new ChangesetDataFE(cs.getId(), cs.getId(), cs.getAuthor(), cs.getComment(), cs.getDate(), branch);
    }
}
