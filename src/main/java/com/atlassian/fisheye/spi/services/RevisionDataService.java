package com.atlassian.fisheye.spi.services;

import com.atlassian.fisheye.spi.data.ChangesetDataFE;

/**
 * The changesets of the repositories as plugins see them.
 */
public interface RevisionDataService {
    /**
     * Throws IllegalArgumentException for an unknown repository or changeset.
     */
    ChangesetDataFE getChangeset(String repositoryName, String csid);
}
