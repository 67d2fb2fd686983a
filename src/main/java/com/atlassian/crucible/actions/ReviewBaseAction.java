package com.atlassian.crucible.actions;

import com.atlassian.crucible.spi.data.UserData;
import com.atlassian.crucible.spi.impl.SPIUserUtils;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.fecru.user.FecruUser;
import com.atlassian.fisheye.jira.issue.JiraIssueService;
import com.atlassian.fisheye.jira.issue.QueryContext;
import com.atlassian.fisheye.jira.issue.QueryContextImpl;
import com.atlassian.fisheye.jira.JiraServerService;
import com.evbevex.crucible.hibernate.HibernateUtil;
import com.evbevex.crucible.model.PermaIdFormatException;
import com.evbevex.crucible.model.Principal;
import com.evbevex.crucible.model.Project;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.model.managers.ProjectManager;
import com.evbevex.crucible.model.managers.ReviewManager;
import com.evbevex.crucible.model.managers.UserActionManager;
import com.evbevex.crucible.tags.ReviewUtil;
import com.evbevex.fisheye.user.UserLogin;
import com.evbevex.fisheye.user.UserManager;
import com.opensymphony.webwork.ServletActionContext;
import com.opensymphony.xwork.ActionSupport;

import java.util.TimeZone;

import javax.annotation.Resource;

/**
 * An action on one review, named by the request's permaId (CR-1): the review, who acts on it and what they may
 * do, and the product database transaction of the change. A request for a review that doesn't exist fails its
 * validation, and the action is not run.
 */
public abstract class ReviewBaseAction extends ActionSupport {
    @Resource
    protected ReviewManager reviewManager;
    @Resource
    protected ProjectManager projectManager;
    @Resource
    protected UserManager userManager;
    @Resource
    protected JiraIssueService jiraIssueService;
    @Resource
    protected JiraServerService jiraServerService;
    @Resource
    protected EventPublisher eventPublisher;
    @Resource
    private SPIUserUtils spiUserUtils;

    private String permaId;
    private Review review;
    private boolean committed;

    public void setPermaId(String permaId) {
        this.permaId = permaId;
    }

    public String getPermaId() {
        return permaId;
    }

    /** The review of the permaId, or null when there is none. */
    public Review getReview() {
        // The review is looked up once and cached. A malformed permaId answers null instead of
        // throwing, so validate reports it as a review that does not exist. A null result is not
        // cached and is looked up again on each call.
        if (review == null && permaId != null) {
            try {
                review = reviewManager.getReviewByPermaId(permaId);
            } catch (PermaIdFormatException e) {
                return null;
            }
        }
        return review;
    }

    public Project getProject() {
        // Precondition: validation passed. With no review this throws NullPointerException.
        return getReview().getProject();
    }

    @Override
    public void validate() {
        if (getReview() == null) {
            addActionError("Review " + permaId + " does not exist");
        }
    }

    /** The first validation error, for the answer of a refused request. */
    public String getValidationError() {
        // Answers an empty string, never null, when there are no errors. Of several errors, only
        // the first is answered.
        return getActionErrors().isEmpty() ? "" : (String) getActionErrors().iterator().next();
    }

    /** Who acts: the user logged in on the request, or anonymous. */
    public Principal getPrincipal() {
        UserLogin login = userManager.getCurrentUser(ServletActionContext.getRequest());
        // Never null: without a login the anonymous principal is answered, so permission checks
        // always get a principal.
        return login != null ? login : Principal.Anonymous.ANON;
    }

    /** The logged-in user, or null. */
    public FecruUser getCurrentUser() {
        UserLogin login = userManager.getCurrentUser(ServletActionContext.getRequest());
        return login == null ? null : userManager.getUser(login.getUsername());
    }

    public UserData getCurrentUserData() {
        FecruUser user = getCurrentUser();
        return user == null ? null : spiUserUtils.createUserData(user);
    }

    protected boolean hasPermission(String actionName) {
        return ReviewUtil.principalCanDoReviewAction(getPrincipal(), actionName, getReview(), null);
    }

    /** Whether the caller may change the review's details and items. */
    public boolean isFileModifiable() {
        return hasPermission(UserActionManager.ACTION_MOD_FILES);
    }

    /** Whether the caller may link the review to a JIRA issue: a participant of the review. */
    public boolean hasJiraLinkPermission() {
        FecruUser user = getCurrentUser();
        // Any participant role counts. Needs the review, so this holds only after validation.
        return user != null && getReview().getParticipant(user) != null;
    }

    public QueryContext getQueryContext() {
        return QueryContextImpl.Builder.newInstance(jiraServerService).build();
    }

    /** Dates the caller enters and reads are in the server's time zone. */
    public TimeZone getTimeZoneForAction() {
        return TimeZone.getDefault();
    }

    protected void beginTx() {
        // Reset here so the rollback in the finally block covers this transaction even if the
        // action object ran one before.
        committed = false;
        HibernateUtil.ensureTransaction();
    }

    protected void commitTx() {
        HibernateUtil.commitTransaction();
        committed = true;
    }

    protected void rollbackTxIfNotCommited() {
        // Called from finally blocks. After commitTx it does nothing. Otherwise an early return or
        // exception rolls back an active transaction and closes the session, so no half-done
        // change remains.
        if (!committed) {
            org.hibernate.Transaction tx = HibernateUtil.currentSession().getTransaction();
            if (tx.isActive()) {
                tx.rollback();
            }
            HibernateUtil.closeSession();
        }
    }
}
