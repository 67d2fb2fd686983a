/*
 * Holds a changeset's id, repository name, author, date, comment, branches and indexing state in
 * fields that setters fill while the changeset is built, and leaves getRevisions to subclasses.
 * The interface's default methods read these fields: compareTo calls getDate().compareTo, so the
 * date must be set before changesets are sorted, and getBranch takes the first entry of the branch
 * set.
 */
package com.evbevex.fisheye.rep;

import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The fields of a changeset; its revisions are read from the cache by the subclass.
 */
public abstract class ChangeSetImpl<F extends FileRevision> implements ChangeSet {
    private final String id;
    private String repName;
    private String author;
    private Date date;
    private String comment;
    /**
     * A LinkedHashSet keeps branches in insertion order without duplicates, so getBranch returns
     * the first branch added, and adding a name again keeps its first place.
     */
    private final Set<String> branches = new LinkedHashSet<String>();
    /**
     * A new changeset starts in SCANNED, the lowest indexing state.
     */
    private ChangeSetIndexingState indexingState = ChangeSetIndexingState.SCANNED;

    protected ChangeSetImpl(String id) {
        this.id = id;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getRepName() {
        return repName;
    }

    public void setRepName(String repName) {
        this.repName = repName;
    }

    @Override
    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    @Override
    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    /**
     * Takes milliseconds since the epoch and wraps them in a new Date.
     */
    public void setDate(long date) {
        this.date = new Date(date);
    }

    @Override
    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    @Override
    public Set<String> getBranches() {
        // Returns the live set, so a caller that changes it changes this changeset.
        return branches;
    }

    public void addBranch(String branch) {
        branches.add(branch);
    }

    public void setBranches(Collection<String> branches) {
        // Clearing first makes the given collection replace the old branches, and its iteration
        // order becomes the order getBranch sees.
        this.branches.clear();
        this.branches.addAll(branches);
    }

    @Override
    public ChangeSetIndexingState getIndexingState() {
        return indexingState;
    }

    public void setIndexingState(ChangeSetIndexingState indexingState) {
        this.indexingState = indexingState;
    }

    @Override
    public String toString() {
        return id;
    }
}
