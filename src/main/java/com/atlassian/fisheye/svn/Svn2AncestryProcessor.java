package com.atlassian.fisheye.svn;

import com.evbevex.fisheye.svn.SvnChangeSet;

/**
 * Links a new changeset to the changesets it descends from. The revisions of an SVN repository form one
 * line, and its file revisions carry their own ancestry, so there is nothing to add to the changeset.
 */
public class Svn2AncestryProcessor {
    private final Svn2RepositoryEngine engine;

    public Svn2AncestryProcessor(Svn2RepositoryEngine engine, boolean rescan) {
        this.engine = engine;
    }

    /**
     * Leaves the changeset unchanged, on a first scan and on a rescan alike.
     */
    public void process(SvnChangeSet changeset) {
    }
}
