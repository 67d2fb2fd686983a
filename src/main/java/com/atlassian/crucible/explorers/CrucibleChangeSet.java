/*
 * An immutable value that gathers one changeset's id, display id, commit comment, date, author and
 * source together with its revisions. Every field is set by the single constructor and read back
 * by a plain getter.
 */
package com.atlassian.crucible.explorers;

import com.evbevex.crucible.model.CrucibleRevision;
import com.evbevex.crucible.revision.source.Source;

import java.util.Date;
import java.util.List;

/**
 * A changeset of a source with its revisions as review revisions.
 */
public class CrucibleChangeSet {
    private final String csid;
    private final String displayId;
    /**
     * The list is kept as the reference passed in, so later changes the caller makes to it show
     * through getRevisions.
     */
    private final List<CrucibleRevision> revisions;
    private final String comment;
    /**
     * The Date is held by reference too, and stays changeable through any other reference to it.
     */
    private final Date date;
    private final String author;
    private final Source source;

    public CrucibleChangeSet(String csid, String displayId, List<CrucibleRevision> revisions, String comment, Date date,
                             String author, Source source) {
        this.csid = csid;
        this.displayId = displayId;
        this.revisions = revisions;
        this.comment = comment;
        this.date = date;
        this.author = author;
        this.source = source;
    }

    public String getCsid() {
        return csid;
    }

    public String getDisplayId() {
        return displayId;
    }

    public List<CrucibleRevision> getRevisions() {
        return revisions;
    }

    public String getComment() {
        return comment;
    }

    public Date getDate() {
        return date;
    }

    public String getAuthor() {
        return author;
    }

    public Source getSource() {
        return source;
    }
}
