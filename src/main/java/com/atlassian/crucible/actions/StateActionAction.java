package com.atlassian.crucible.actions;

import com.atlassian.crucible.event.ReviewStateChangedEventImpl;
import com.atlassian.crucible.spi.PermId;
import com.atlassian.crucible.spi.impl.SPIUtils;
import com.atlassian.crucible.workflow.api.WorkflowConditionValidator;
import com.evbevex.crucible.model.State;
import com.evbevex.crucible.model.managers.StateManager;
import com.evbevex.crucible.model.managers.UserActionManager;

import javax.annotation.Resource;

/**
 * Moves the review along its workflow by the command (an action name such as "action:approveReview"): "error"
 * when the command is unknown or leads nowhere from the review's state, "AccessError" when the caller may not take
 * it, "confirm" when a workflow warning (reviewers still working) wants the caller's confirmation (force=true gives
 * it), else "success" with the state changed, logged and its event published (complete and uncomplete mark the
 * caller's review completed or not).
 */
public class StateActionAction extends ReviewBaseAction {
    @Resource
    private WorkflowConditionValidator workflowConditionValidator;
    @Resource
    private SPIUtils spiUtils;

    private String command;
    private boolean force;
    private boolean confirmationNeeded;
    private String errorDescription = "";

    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public void setForce(boolean force) {
        this.force = force;
    }

    public boolean isConfirmationNeeded() {
        return confirmationNeeded;
    }

    public String getErrorDescription() {
        return errorDescription;
    }

    public String execute() throws Exception {
        // A missing command is reported the same way as an unknown one, as "Unknown action null".
        UserActionManager.Action action = command == null ? null : UserActionManager.Action.getByName(command);
        if (action == null) {
            errorDescription = "Unknown action " + command;
            return "error";
        }
        if (!hasPermission(action.getName())) {
            errorDescription = action.getPermissionViolationMsg();
            return "AccessError";
        }
        // Taken before the change: this is the old state in the published event.
        State from = getReview().getState();
        boolean completion = action == UserActionManager.Action.ACTION_COMPLETE
                || action == UserActionManager.Action.ACTION_UNCOMPLETE;
        // Complete and uncomplete leave the state alone, so they skip this check. For every other
        // action, a null transition means there is no path from the current state.
        if (!completion && StateManager.INSTANCE.getTransition(from, action.getName()) == null) {
            errorDescription = "Cannot " + action.getDisplayName() + " a review in the " + from.getVerbage();
            return "error";
        }
        try {
            beginTx();
            try {
                // The first check uses the caller's force flag. If it refuses, the same check is
                // run again with force=true. If that passes, the refusal was only a warning, and
                // the caller is asked to confirm. If it still refuses, the request is an error.
                workflowConditionValidator.validateTransition(getReview(), action.getName(), getCurrentUser(), force);
            } catch (IllegalStateException e) {
                // Set before the second check, so "error" and "confirm" both carry the first
                // refusal's message.
                errorDescription = e.getMessage();
                try {
                    workflowConditionValidator.validateTransition(getReview(), action.getName(), getCurrentUser(), true);
                } catch (IllegalStateException notForceable) {
                    // Returning from inside the try lets the finally block roll back the open
                    // transaction.
                    return "error";
                }
                confirmationNeeded = true;
                return "confirm";
            }
            if (completion) { // the caller's own review is marked completed or not; the state stays
                reviewManager.completeReview(getReview(), getCurrentUser(),
                        action == UserActionManager.Action.ACTION_COMPLETE);
                commitTx();
                return "success";
            }
            reviewManager.changeStateWithoutPermissionsCheck(getReview(), action.getName(), getCurrentUser());
            commitTx();
            // Published only after the commit, so listeners never see a change that was rolled
            // back.
            eventPublisher.publish(new ReviewStateChangedEventImpl(new PermId(getReview().getPermaId()),
                    spiUtils.modelStateToDataState(from), spiUtils.modelStateToDataState(getReview().getState()),
                    action.getName(), getCurrentUserData()));
            return "success";
        } finally {
            rollbackTxIfNotCommited();
        }
    }
}
