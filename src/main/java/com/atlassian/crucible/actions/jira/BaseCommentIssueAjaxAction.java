package com.atlassian.crucible.actions.jira;

import com.evbevex.crucible.model.managers.CommentManager;

import javax.annotation.Resource;

/**
 * The base of the actions on the JIRA issue of a review comment (request parameter commentId): only the review's
 * participants may act; the answer carries the issue's URL or the error.
 */
public abstract class BaseCommentIssueAjaxAction extends JiraBaseAjaxAction {
    @Resource
    protected CommentManager commentManager;

    /**
     * Null when the request has no commentId.
     */
    private Integer commentId;
    private String url;

    public Integer getCommentId() {
        return commentId;
    }

    public void setCommentId(Integer commentId) {
        this.commentId = commentId;
    }

    public String getUrl() {
        return url;
    }

    protected void setUrl(String url) {
        this.url = url;
    }

    protected boolean isAllowed() {
        // The review's creator and any participant may act.
        return hasJiraLinkPermission();
    }

    /** Answers the error. */
    protected String error(String message) {
        // Sets the answer fields and returns the "error" result, so a caller can return error(...)
        // directly.
        errorMsg = message;
        worked = false;
        return "error";
    }
}
