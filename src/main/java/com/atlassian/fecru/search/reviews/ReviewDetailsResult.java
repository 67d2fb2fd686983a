/*
 * Immutable result for one review whose details matched a search: its perma id, author, title,
 * objectives, summary, linked issue and reviews, project, default repository and last-modified
 * time. The constructor sets every value and the getters return them unchanged. The lastModified
 * Date is the caller's own object, not a copy.
 */
package com.atlassian.fecru.search.reviews;

import java.util.Date;

/**
 * A review whose details a search matched.
 */
public class ReviewDetailsResult {
    private final String permaId;
    private final String author;
    private final String title;
    private final String objectives;
    private final String summary;
    private final String linkedIssue;
    private final String linkedReviews;
    private final String projectName;
    private final String projectKey;
    private final String defaultRepositoryName;
    private final Date lastModified;

    /**
     * Ten String parameters come in a row before the Date. A swapped pair, such as objectives and
     * summary, compiles without error but fills the wrong fields.
     */
    public ReviewDetailsResult(String permaId, String author, String title, String objectives, String summary, String linkedIssue, String linkedReviews, String projectName, String projectKey, String defaultRepositoryName, Date lastModified) {
        this.permaId = permaId;
        this.author = author;
        this.title = title;
        this.objectives = objectives;
        this.summary = summary;
        this.linkedIssue = linkedIssue;
        this.linkedReviews = linkedReviews;
        this.projectName = projectName;
        this.projectKey = projectKey;
        this.defaultRepositoryName = defaultRepositoryName;
        this.lastModified = lastModified;
    }

    public String getPermaId() {
        return permaId;
    }

    public String getAuthor() {
        return author;
    }

    public String getTitle() {
        return title;
    }

    public String getObjectives() {
        return objectives;
    }

    public String getSummary() {
        return summary;
    }

    public String getLinkedIssue() {
        return linkedIssue;
    }

    public String getLinkedReviews() {
        return linkedReviews;
    }

    public String getProjectName() {
        return projectName;
    }

    public String getProjectKey() {
        return projectKey;
    }

    public String getDefaultRepositoryName() {
        return defaultRepositoryName;
    }

    public Date getLastModified() {
        return lastModified;
    }
}
