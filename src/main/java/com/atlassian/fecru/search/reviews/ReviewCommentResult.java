/*
 * Immutable result for one matched review comment, carrying the review's perma id, author, title
 * and project together with the comment's author, text, id, date and defect and draft flags. All
 * values are set once in the constructor and only read back through the getters. The Date is kept
 * as passed and returned as is, so a caller who changes it changes this result too.
 */
package com.atlassian.fecru.search.reviews;

import java.util.Date;

/**
 * A comment a search matched, with its review.
 */
public class ReviewCommentResult {
    private final String permaId;
    private final String reviewAuthor;
    private final String reviewTitle;
    private final String commentAuthor;
    private final String commentText;
    private final boolean defect;
    private final boolean draft;
    /**
     * A numeric comment id, separate from the string perma id of the review the comment belongs
     * to.
     */
    private final int commentId;
    private final Date date;
    private final String projectName;
    private final String projectKey;
    private final String defaultRepositoryName;

    /**
     * Argument order matters here. reviewAuthor, reviewTitle, commentAuthor and commentText are
     * all Strings, and defect and draft are both booleans, so swapping neighbouring arguments
     * still compiles but fills the wrong fields.
     */
    public ReviewCommentResult(String permaId, String reviewAuthor, String reviewTitle, String commentAuthor, String commentText, boolean defect, boolean draft, int commentId, Date date, String projectName, String projectKey, String defaultRepositoryName) {
        this.permaId = permaId;
        this.reviewAuthor = reviewAuthor;
        this.reviewTitle = reviewTitle;
        this.commentAuthor = commentAuthor;
        this.commentText = commentText;
        this.defect = defect;
        this.draft = draft;
        this.commentId = commentId;
        this.date = date;
        this.projectName = projectName;
        this.projectKey = projectKey;
        this.defaultRepositoryName = defaultRepositoryName;
    }

    public String getPermaId() {
        return permaId;
    }

    public String getReviewAuthor() {
        return reviewAuthor;
    }

    public String getReviewTitle() {
        return reviewTitle;
    }

    public String getCommentAuthor() {
        return commentAuthor;
    }

    public String getCommentText() {
        return commentText;
    }

    public boolean isDefect() {
        return defect;
    }

    public boolean isDraft() {
        return draft;
    }

    public int getCommentId() {
        return commentId;
    }

    public Date getDate() {
        return date;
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
}
