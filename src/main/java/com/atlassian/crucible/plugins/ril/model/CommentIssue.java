package com.atlassian.crucible.plugins.ril.model;

/**
 * A comment of a review linked to the JIRA issue made from it.
 */
public class CommentIssue {
    private final Integer id;
    private final String issueKey;

    /**
     * The id is the comment's id. The comment holds a single issue key, so a comment has at most
     * one link.
     */
    public CommentIssue(Integer commentId, String issueKey) {
        this.id = commentId;
        this.issueKey = issueKey;
    }

    /** The comment's id. */
    public Integer getID() {
        return id;
    }

    public String getIssueKey() {
        return issueKey;
    }
}
