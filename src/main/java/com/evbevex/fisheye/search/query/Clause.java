package com.evbevex.fisheye.search.query;

import com.evbevex.fisheye.rep.FileRevision;

/**
 * A condition of a search on the file revisions of a repository.
 */
public interface Clause {
    /**
     * repositoryName is null when the query's name was never set.
     */
    boolean matches(String repositoryName, FileRevision revision);
}
