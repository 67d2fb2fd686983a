package com.atlassian.fisheye.dvcs.db;

/**
 * The changesets of a distributed repository (git, hg), whose changeset ids may be given as short hashes.
 */
public interface DvcsChangeSetDAO {
    /** The full hash of a (possibly short) changeset id. */
    String getLongCommitHash(String csid);
}
