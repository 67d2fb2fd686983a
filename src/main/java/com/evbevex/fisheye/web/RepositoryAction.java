package com.evbevex.fisheye.web;

/**
 * Pages of a repository.
 */
public class RepositoryAction {
    /** The user may not see the repository. */
    public static class RepositoryPermissionException extends Exception {
        /**
         * Checked, so callers handle a refusal apart from a missing repository.
         */
        public RepositoryPermissionException(String message) {
            super(message);
        }
    }
}
