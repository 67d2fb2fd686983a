package com.evbevex.fisheye.rep;

/**
 * A file revision of a changeset with the revision it is compared against.
 */
public class ChangesetRevision {
    private final FileRevision revision;
    /**
     * The revision this one is compared against. Neither field is checked for null here.
     */
    private final FileRevision diffRevision;

    public ChangesetRevision(FileRevision revision, FileRevision diffRevision) {
        this.revision = revision;
        this.diffRevision = diffRevision;
    }

    public FileRevision getRevision() {
        return revision;
    }

    public FileRevision getDiffRevision() {
        return diffRevision;
    }
}
