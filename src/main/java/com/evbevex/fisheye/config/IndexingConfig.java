package com.evbevex.fisheye.config;

import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.rep.RepositoryStatus;

/**
 * What the indexers need to know of a repository.
 */
public interface IndexingConfig {
    boolean isContentIndexingEnabled();

    RepositoryStatus getStatus();

    long getMaxIndexableSize();

    /**
     * Takes the path and revision as well as the size, so the answer need not rest on size alone.
     */
    boolean isOfIndexableSize(Path path, long size, String revision);
}
