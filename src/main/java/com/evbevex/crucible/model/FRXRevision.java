/*
 * Holds one revision of a review item's file, with its place among that item's revisions, the time
 * it was added, its changed-line count and the inline-comment line ranges placed on it.
 * FileRevisionExtraInfo creates these in addRevision and renumbers them after each add or remove.
 */
package com.evbevex.crucible.model;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * A revision of a review item's file, in its place among the item's revisions.
 */
public class FRXRevision {
    private Integer id;
    private FileRevisionExtraInfo frx;
    private CrucibleRevision revision;
    /**
     * Zero-based position in the item's revision list; the item's renumbering keeps it equal to
     * the list index.
     */
    private int order;
    /**
     * Held as epoch milliseconds. getDateAdded builds a new Date from it on each call, so changing
     * the returned Date leaves this value alone.
     */
    private Long dateAdded;
    private Integer linesChanged;
    private Set<InlineCommentRevisionDetail> inlineCommentRevisionDetails = new HashSet<InlineCommentRevisionDetail>();

    FRXRevision() {
    }

    public FRXRevision(FileRevisionExtraInfo frx, CrucibleRevision revision, int order) {
        this.frx = frx;
        this.revision = revision;
        this.order = order;
        // Stamped only here. The no-arg constructor leaves it null, and getDateAdded then returns
        // null.
        this.dateAdded = System.currentTimeMillis();
    }

    public Integer getId() {
        return id;
    }

    void setId(Integer id) {
        this.id = id;
    }

    public FileRevisionExtraInfo getFrx() {
        return frx;
    }

    public void setFrx(FileRevisionExtraInfo frx) {
        this.frx = frx;
    }

    public CrucibleRevision getRevision() {
        return revision;
    }

    void setRevision(CrucibleRevision revision) {
        this.revision = revision;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public Date getDateAdded() {
        return dateAdded == null ? null : new Date(dateAdded);
    }

    Long getDateAddedTime() {
        return dateAdded;
    }

    void setDateAddedTime(Long dateAdded) {
        this.dateAdded = dateAdded;
    }

    /**
     * Lines added plus lines removed against the previous revision, or null if not known.
     */
    public Integer getLinesChanged() {
        return linesChanged;
    }

    public void setLinesChanged(Integer linesChanged) {
        this.linesChanged = linesChanged;
    }

    public Set<InlineCommentRevisionDetail> getInlineCommentRevisionDetails() {
        return inlineCommentRevisionDetails;
    }

    void setInlineCommentRevisionDetails(Set<InlineCommentRevisionDetail> details) {
        this.inlineCommentRevisionDetails = details;
    }
}
