package com.evbevex.fisheye.rep;

import com.evbevex.fisheye.Path;

/**
 * Blame for lines whose revision is not in the cache: a revision and changeset id and the path.
 */
public class SyntheticBlameInfo implements BlameInfo {
    private final String revision;
    private final String changeSetId;
    private final Path path;

    public SyntheticBlameInfo(String revision, String changeSetId, Path path) {
        this.revision = revision;
        this.changeSetId = changeSetId;
        this.path = path;
    }

    @Override
    public String getRevision() {
        return revision;
    }

    @Override
    public String getChangeSetId() {
        return changeSetId;
    }

    @Override
    public Path getPath() {
        return path;
    }

    @Override
    public String getAuthor() {
        // No author is known for a revision outside the cache, so this is always null.
        return null;
    }
}
