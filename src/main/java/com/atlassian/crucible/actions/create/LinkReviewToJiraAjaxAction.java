/*
 * Links a review to an issue key, or clears that link when unlinkJira is set, with execute
 * choosing the path. Both paths begin a transaction, return "loginRequired" for anonymous users
 * and act only with link permission; without it they log a warning and still return "success". The
 * link path fetches the issue first and sets found, writing the key only when autoLink is on. Each
 * write snapshots the review data, commits, then publishes ReviewUpdatedEventImpl with the
 * snapshot.
 */
package com.atlassian.crucible.actions.create;

import com.atlassian.crucible.actions.jira.JiraBaseAjaxAction;
import com.atlassian.crucible.event.ReviewUpdatedEventImpl;
import com.atlassian.crucible.spi.data.ReviewData;
import com.atlassian.crucible.spi.impl.SPIUtils;
import com.atlassian.fisheye.jira.JiraIssue;
import com.evbevex.crucible.model.Review;
import com.evbevex.fisheye.logging.Logs;

import javax.annotation.Resource;

public class LinkReviewToJiraAjaxAction extends JiraBaseAjaxAction {

    private JiraIssue issue;
    private String jiraIssueKey;
    /**
     * False makes the link path a lookup that fills issue, found and canLogWork without changing
     * the review.
     */
    private boolean autoLink = false;
    private boolean found = false;
    private boolean linked = false;
    private boolean unlinkJira = false;
    private boolean canLogWork;

    @Resource
    private SPIUtils spiUtils;

    public String getJiraIssueKey() {
        return jiraIssueKey;
    }

    public void setJiraIssueKey(String jiraIssueKey) {
        this.jiraIssueKey = jiraIssueKey;
    }

    public String getJiraIssueUrl() {
        return (issue == null) ? null : issue.getDisplayUrl();
    }

    public JiraIssue getIssue() {
        return issue;
    }

    public void setAutoLink(boolean autoLink) {
        this.autoLink = autoLink;
    }

    public boolean isFound() {
        return found;
    }

    public boolean isLinked() {
        return linked;
    }

    public boolean isUnlinkJira() {
        return unlinkJira;
    }

    public void setUnlinkJira(boolean unlinkJira) {
        this.unlinkJira = unlinkJira;
    }

    @Override
    public String execute() throws Exception {
        if (unlinkJira) {
            return unlinkJiraKey();
        } else {
            return linkJiraKey();
        }
    }

    private String unlinkJiraKey() {
        final Review review = getReview();

        try {
            beginTx();
            // Returning here still passes through finally, which rolls back the open, uncommitted
            // transaction.
            if (getCurrentUser() == null) {
                return "loginRequired";
            }

            if (hasJiraLinkPermission()) {
                final ReviewData oldReviewData = spiUtils.createReviewData(review);
                review.setJiraIssueKey(null);

                commitTx();

                eventPublisher.publish(new ReviewUpdatedEventImpl(review.getPermId(), this.getCurrentUserData(), oldReviewData));

            } else {
                Logs.APP_LOG.warn(String.format("User %s attempted to unlink review %s from a JIRA issue, but is not a reviewer on %s.",
                        getCurrentUser().getUsername(), review.getPermaId(), review.getPermaId()));
            }
        } catch (Exception e) {
            // The assignment inside the call sets errorMsg to the same text that is logged.
            Logs.APP_LOG.warn(errorMsg = String.format("Error unlinking review %s from a JIRA issue: %s", review.getPermaId(), e.getMessage()));
            worked = false;
            return "error";
        } finally {
            rollbackTxIfNotCommited();
        }

        // Reached after an unlink and also when permission was missing, so found and worked are
        // true in both cases.
        this.found = true;
        this.worked = true;
        return "success";
    }

    private String linkJiraKey() {

        try {
            beginTx();

            if (getCurrentUser() == null) {
                return "loginRequired";
            }

            final Review review = getReview();

            if (hasJiraLinkPermission()) {
                issue = getIssue(jiraIssueKey);
                if (issue == null) {
                    // A missing issue gives "remoteerror"; worked is true only when
                    // credentialsRequiredMessages holds entries.
                    worked = !credentialsRequiredMessages.isEmpty();
                    return "remoteerror";
                }
                found = true;

                if (autoLink) {
                    final ReviewData oldReviewData = spiUtils.createReviewData(review);
                    review.setJiraIssueKey(jiraIssueKey);

                    // Commit comes before publish, so listeners see the stored key.
                    commitTx();
                    eventPublisher.publish(new ReviewUpdatedEventImpl(review.getPermId(), this.getCurrentUserData(), oldReviewData));

                    this.linked = true;
                }

                // Read whenever the issue was found, whether or not it was linked.
                canLogWork = issue.canLogWork();

            } else {
                final String permaId = review.getPermaId();
                Logs.APP_LOG.warn(String.format("User %s attempted to link review %s to Jira issue %s, but is not a reviewer on %s.",
                        getCurrentUser().getUsername(), permaId, jiraIssueKey, permaId));
            }

        } finally {
            rollbackTxIfNotCommited();
        }

        worked = true;
        return "success";
    }

    public boolean isCanLogWork() {
        return canLogWork;
    }

}
