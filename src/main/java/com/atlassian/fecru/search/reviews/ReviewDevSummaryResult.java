/*
 * Immutable holder for the fields of a review shown in an issue's development summary: perma id,
 * state, author, last-modified time and due date.
 */
package com.atlassian.fecru.search.reviews;

import java.util.Date;

/**
 * A review as the development summary of an issue shows it.
 */
public class ReviewDevSummaryResult {
    private final String permaId;
    private final String state;
    private final String author;
    private final Date lastModified;
    private final Date dueDate;

    /**
     * lastModified and dueDate are both Dates, so passing them in the wrong order compiles but
     * swaps them.
     */
    public ReviewDevSummaryResult(String permaId, String state, String author, Date lastModified, Date dueDate) {
        this.permaId = permaId;
        this.state = state;
        this.author = author;
        this.lastModified = lastModified;
        this.dueDate = dueDate;
    }

    public String getPermaId() {
        return permaId;
    }

    public String getState() {
        return state;
    }

    public String getAuthor() {
        return author;
    }

    public Date getLastModified() {
        return lastModified;
    }

    public Date getDueDate() {
        return dueDate;
    }
}
