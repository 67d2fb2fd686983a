/*
 * Serves the review page's JIRA actions. A subclass gets permaId from the request, reads the
 * review and the logged-in user lazily, checks hasJiraLinkPermission, looks issues up with
 * getIssue across the JIRA servers of the review's project, and wraps its change in beginTx,
 * commitTx and a finally call to rollbackTxIfNotCommited. worked, errorMsg and
 * credentialsRequiredMessages form the answer: the subclass and getIssue fill them, and the page
 * reads them through the getters.
 */
package com.atlassian.crucible.actions.jira;

import com.atlassian.applinks.api.CredentialsRequiredException;
import com.atlassian.crucible.spi.data.UserData;
import com.atlassian.crucible.spi.impl.SPIUserUtils;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.fecru.user.FecruUser;
import com.atlassian.fisheye.jira.JiraIssue;
import com.atlassian.fisheye.jira.JiraServer;
import com.atlassian.fisheye.jira.JiraServerService;
import com.atlassian.fisheye.jira.issue.JiraIssueService;
import com.atlassian.fisheye.jira.issue.QueryContext;
import com.atlassian.fisheye.jira.issue.QueryContextImpl;
import com.atlassian.fisheye.jira.issue.RemoteExceptionHandler;
import com.evbevex.crucible.hibernate.HibernateUtil;
import com.evbevex.crucible.model.Principal;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.model.managers.ReviewManager;
import com.evbevex.fisheye.user.UserLogin;
import com.evbevex.fisheye.user.UserManager;
import com.opensymphony.webwork.ServletActionContext;
import com.opensymphony.xwork.ActionSupport;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Resource;

/**
 * The base of the review page's JIRA actions: the review (request parameter permaId), the logged-in user, the
 * review's JIRA servers, the action's transaction, and what it answers (worked, errorMsg, the servers that want
 * credentials).
 */
public abstract class JiraBaseAjaxAction extends ActionSupport {
    @Resource
    protected EventPublisher eventPublisher;
    @Resource
    protected JiraIssueService jiraIssueService;
    @Resource
    private JiraServerService jiraServerService;
    @Resource
    private ReviewManager reviewManager;
    @Resource
    private UserManager userManager;
    @Resource
    private SPIUserUtils spiUserUtils;

    /**
     * These start as false and null; the subclass sets them, and getIssue also sets errorMsg when
     * it finds no issue.
     */
    protected boolean worked;
    protected String errorMsg;
    /**
     * Gains an entry for each server that wants a login during this action's lookups and is never
     * cleared, so repeated getIssue calls add up; the getter returns this same list, not a copy.
     */
    protected final List<String> credentialsRequiredMessages = new ArrayList<String>();
    private String permaId;
    /**
     * Kept after the first load, but a null result isn't, so each later call asks the manager
     * again.
     */
    private Review review;
    /**
     * Set only after commitTransaction returns, so a commit that throws still leaves the
     * transaction to be rolled back.
     */
    private boolean committed;

    public void setPermaId(String permaId) {
        this.permaId = permaId;
    }

    public String getPermaId() {
        return permaId;
    }

    public Review getReview() {
        if (review == null && permaId != null) {
            review = reviewManager.getReviewByPermaId(permaId);
        }
        return review;
    }

    public boolean isWorked() {
        return worked;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public List<String> getCredentialsRequiredMessages() {
        return credentialsRequiredMessages;
    }

    /** The logged-in user, or null. */
    protected UserLogin getPrincipal() {
        return userManager.getCurrentUser(ServletActionContext.getRequest());
    }

    /** The logged-in user's record, or null. */
    protected FecruUser getCurrentUser() {
        Principal principal = getPrincipal();
        // The login is read through its Principal type; with no login the result is null and no
        // user lookup is made.
        return principal == null ? null : userManager.getUser(principal.getUserName());
    }

    protected UserData getCurrentUserData() {
        return spiUserUtils.createUserData(getCurrentUser());
    }

    /** Whether the user takes part in the review (creator, author, moderator or reviewer). */
    protected boolean hasJiraLinkPermission() {
        FecruUser user = getCurrentUser();
        return user != null && getReview() != null && (getReview().isCreator(user) || getReview().getParticipant(user) != null);
    }

    /** The JIRA servers the review's issues are looked up in. */
    protected QueryContext getQueryContext() {
        // Builds a new context on each call, limited to the servers of the review's project, so a
        // review must exist by this point.
        return QueryContextImpl.Builder.newInstance(jiraServerService).project(getReview().getProject()).build();
    }

    /** The issue of that key, or null: then the failures are the error message, or credential requests. */
    protected JiraIssue getIssue(String key) {
        // Holds one "server: message " entry per server that failed; servers that want credentials
        // go to credentialsRequiredMessages instead and add nothing here.
        final StringBuilder failures = new StringBuilder();
        JiraIssue issue = jiraIssueService.getJiraIssue(key, getQueryContext(), new RemoteExceptionHandler() {
            public void acceptCredentialsRequired(JiraServer jiraServer, CredentialsRequiredException cre) {
                credentialsRequiredMessages.add("Log in to " + jiraServer.getName() + " to see " + key);
            }

            public void acceptException(JiraServer jiraServer, Exception e) {
                failures.append(jiraServer.getName()).append(": ").append(e.getMessage()).append(' ');
            }
        });
        if (issue == null) {
            // Example: servers A and B failing with m1 and m2 give "A: m1 B: m2" after the trim;
            // if servers only asked for logins or found nothing, key ABC-1 gives "Issue ABC-1 was
            // not found in JIRA." A found issue leaves errorMsg unchanged.
            errorMsg = failures.length() > 0 ? failures.toString().trim() : "Issue " + key + " was not found in JIRA.";
        }
        return issue;
    }

    protected void beginTx() {
        // Reset so a second transaction in the same action doesn't inherit the commit flag of the
        // first.
        committed = false;
        HibernateUtil.ensureTransaction();
    }

    protected void commitTx() {
        HibernateUtil.commitTransaction();
        committed = true;
    }

    protected void rollbackTxIfNotCommited() {
        // Rolls back only a transaction that was not committed and is still active.
        if (!committed && HibernateUtil.currentSession().getTransaction().isActive()) {
            HibernateUtil.currentSession().getTransaction().rollback();
        }
    }
}
