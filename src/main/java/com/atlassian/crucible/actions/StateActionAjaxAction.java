/*
 * Lets an AJAX caller run a review state-change command through the parent action and read the
 * outcome as flags. `execute` reduces the parent's result to "success" or "error" and records
 * failure in `worked`. The redirect flags are true only when no confirmation is pending.
 * Membership of the current command in one of two fixed sets then chooses between the dashboard
 * and the review.
 */
package com.atlassian.crucible.actions;

import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.model.managers.UserActionManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class StateActionAjaxAction extends StateActionAction implements AjaxResponse {
    /**
     * Starts true and only `execute` clears it, so reading the flags before `execute` runs reports
     * success.
     */
    private boolean worked = true;
    /**
     * Commands whose target review no longer fits the review page (delete and reject) send the
     * client to the dashboard instead.
     */
    private static final Set<String> DASHBOARD_REDIRECT_COMMANDS = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
        UserActionManager.ACTION_DELETE,
        UserActionManager.ACTION_REJECT)));
    /**
     * A command found in neither set gives false from both redirect getters, so the client is told
     * not to redirect at all.
     */
    private static final Set<String> REVIEW_REDIRECT_COMMANDS = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
        UserActionManager.ACTION_SUMMARIZE,
        UserActionManager.ACTION_UNCOMPLETE,
        UserActionManager.ACTION_APPROVE,
        UserActionManager.ACTION_SUBMIT,
        UserActionManager.ACTION_CLOSE,
        UserActionManager.ACTION_REOPEN,
        UserActionManager.ACTION_RECOVER,
        UserActionManager.ACTION_ABANDON)));

    public boolean isAcknowledgeNeeded() {
        final String command = getCommand();
        final UserActionManager.Action action = UserActionManager.Action.getByName(command);
        final boolean isReview = getReview().getType() == Review.ReviewType.REVIEW;
        // An unknown command makes `getByName` return null, which gives false here instead of an
        // exception; non-REVIEW review types never ask for acknowledgement.
        return isReview && action != null && action.isAcknowledgeNeeded();
    }

    public boolean isRedirect() {
        return !isConfirmationNeeded();
    }

    public boolean isRedirectToDashboard() {
        return isRedirect() && DASHBOARD_REDIRECT_COMMANDS.contains(getCommand());
    }

    public boolean isRedirectToReview() {
        return isRedirect() && REVIEW_REDIRECT_COMMANDS.contains(getCommand());
    }

    public String getErrorMsg() {
        return getErrorDescription();
    }

    public boolean isWorked() {
        // A pending confirmation counts as worked even when `execute` returned "error", so the
        // client shows the confirmation rather than a failure.
        return worked || isConfirmationNeeded();
    }

    public String execute() throws Exception {
        String result = super.execute();

        // Only "error" and "AccessError" count as failure; every other parent result, such as
        // "input", is reported as "success".
        if (!result.equals("error") && !result.equals("AccessError")) {
            return "success";
        } else {
            worked = false;
            return "error";
        }
    }

}
