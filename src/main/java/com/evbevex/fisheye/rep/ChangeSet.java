package com.evbevex.fisheye.rep;

import com.evbevex.crucible.revision.ReviewedChangesets;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * A changeset of a repository: its id, author, date, comment, branches and file revisions.
 */
public interface ChangeSet extends Comparable<ChangeSet> {
    String getId();

    /** The name of the repository the changeset is of. */
    String getRepName();

    String getAuthor();

    Date getDate();

    String getComment();

    Set<String> getBranches();

    List<? extends FileRevision> getRevisions();

    /** The ids of the reviews that hold a revision of the changeset (never null). */
    default Set<Integer> getReviewIds() {
        // A TreeSet, so the ids come out sorted, and an id found through several revisions, or
        // also by changeset, appears once.
        Set<Integer> ids = new TreeSet<Integer>();
        for (FileRevision revision : getRevisions()) {
            ids.addAll(revision.getReviewIds());
        }
        // With no repository name, only reviews reached through the file revisions are counted.
        if (getRepName() != null) {
            ids.addAll(ReviewedChangesets.getReviewIds(getRepName(), getId()));
        }
        return ids;
    }

    /** The file revisions of the changeset. */
    default List<? extends FileRevision> getFileRevisions() {
        return getRevisions();
    }

    /** The branch the changeset is on (the first when it is on several), or null. */
    default String getBranch() {
        // "First" is in the iteration order of the set getBranches returns.
        return getBranches().isEmpty() ? null : getBranches().iterator().next();
    }

    ChangeSetIndexingState getIndexingState();

    /** Changesets sort by date, then id. */
    default int compareTo(ChangeSet other) {
        // Both dates must be set, or this throws NullPointerException.
        int byDate = getDate().compareTo(other.getDate());
        // Ties go to the id as a string, so "10" sorts before "9"; distinct changesets with one
        // date still never compare equal.
        return byDate != 0 ? byDate : getId().compareTo(other.getId());
    }

    /** The changeset's id as the repository shows it. */
    default String getDisplayId() {
        return getId();
    }

    default Date getDateValue() {
        return getDate();
    }

    default Iterable<? extends FileRevision> getRevisionsIterable() {
        return getRevisions();
    }

    default int getRevisionInfosCount() {
        return getRevisions().size();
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

    /** The changeset's place in the repository's history: a parent's position is lower than its child's. */
    Long getPosition();

    /** Oldest first, in the order of the repository's history. */
    Comparator<ChangeSet> COMPARE_TOWARDS_FUTURE = Comparator.comparing(ChangeSet::getPosition);

    default boolean isBefore(ChangeSet other) {
        // Positions are unboxed: a null position throws NullPointerException.
        return getPosition() < other.getPosition();
    }

    default boolean isAfter(ChangeSet other) {
        return getPosition() > other.getPosition();
    }
}
