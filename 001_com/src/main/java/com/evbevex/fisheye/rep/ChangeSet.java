package com.evbevex.fisheye.rep;

import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * A changeset of a repository: its id, author, date, comment, branches and file revisions.
 */
public interface ChangeSet extends Comparable<ChangeSet> {
    String getId();

    String getAuthor();

    Date getDate();

    String getComment();

    Set<String> getBranches();

    List<? extends FileRevision> getRevisions();

    ChangeSetIndexingState getIndexingState();

    /** The repository's name, when the changeset was read from its cache. */
    String getRepName();

    /** Changesets sort by date, then id. */
    default int compareTo(ChangeSet other) {
        int byDate = getDate().compareTo(other.getDate());
        return byDate != 0 ? byDate : getId().compareTo(other.getId());
    }

    default String getDisplayId() {
        return getId();
    }

    default long getDateValue() {
        return getDate().getTime();
    }

    default Iterable<? extends FileRevision> getRevisionsIterable() {
        return getRevisions();
    }
}
