package com.evbevex.fisheye.rep;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * A changeset of a repository: its id, author, date, comment, branches and file revisions.
 */
public interface ChangeSet {
    String getId();

    String getAuthor();

    Date getDate();

    String getComment();

    Set<String> getBranches();

    List<? extends FileRevision> getRevisions();

    ChangeSetIndexingState getIndexingState();

    /** The changeset's id as the repository shows it. */
    default String getDisplayId() {
        return getId();
    }

    default Date getDateValue() {
        return getDate();
    }

    default List<? extends FileRevision> getFileRevisions() {
        return getRevisions();
    }

    default Iterable<? extends FileRevision> getRevisionsIterable() {
        return getRevisions();
    }

    default int getRevisionInfosCount() {
        return getRevisions().size();
    }

    /** The name of the repository, when the changeset knows it. */
    default String getRepName() {
        return null;
    }

    default Collection<String> getParents() {
        return Collections.emptyList();
    }

    default Collection<String> getChildren() {
        return Collections.emptyList();
    }

    default Set<String> getTags() {
        return Collections.emptySet();
    }
}
