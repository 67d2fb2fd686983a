package com.atlassian.crucible.workflow.api;

import com.atlassian.fecru.user.FecruUser;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.model.managers.UserActionManager;

/**
 * Checks the conditions of a workflow action that the permissions don't cover: a review goes out for review or
 * is closed only with an author, and is summarized or closed while reviewers are still working only when forced
 * (skipping the warnings).
 */
public class WorkflowConditionValidator {
    /**
     * @throws IllegalStateException when a condition fails
     */
    public void validateTransition(Review review, String action, FecruUser user, boolean force) {
        // Approve and submit need an author; force does not skip this check.
        if ((UserActionManager.ACTION_APPROVE.equals(action) || UserActionManager.ACTION_SUBMIT.equals(action))
                && review.getAuthor() == null) {
            throw new IllegalStateException("Review " + review.getPermaId() + " has no author");
        }
        // Incomplete reviewers block summarize and close only without force and only while the
        // review is in a review state.
        if (!force && (UserActionManager.ACTION_SUMMARIZE.equals(action) || UserActionManager.ACTION_CLOSE.equals(action))
                && review.getState().isReviewState() && !review.isAllReviewersComplete()) {
            throw new IllegalStateException("Not all reviewers of " + review.getPermaId() + " have completed");
        }
    }
}
