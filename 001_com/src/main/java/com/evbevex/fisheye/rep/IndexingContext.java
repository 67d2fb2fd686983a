package com.evbevex.fisheye.rep;

import com.evbevex.fisheye.lucene.CrossRepLuceneIndex;

/**
 * What the repository engines share while they index.
 */
public interface IndexingContext {
    CrossRepLuceneIndex getCrossRepLuceneIndex();

    RepositoryModificationTracker getRepositoryModificationTracker();
}
