package com.atlassian.crucible.actions;

/**
 * An action that answers a page's script: whether it worked, and the error to show when it didn't.
 */
public interface AjaxResponse {
    /**
     * False when the action was refused or failed; getErrorMsg then says why.
     */
    boolean isWorked();

    String getErrorMsg();
}
