package com.atlassian.crucible.spi.data;

/**
 * Whether a comment that needs resolving has been resolved.
 */
public enum CommentResolutionStatus {
    /**
     * Values are ordered by declaration, which ordinal() and compareTo follow, so new values
     * belong at the end.
     */
    UNRESOLVED, RESOLVED
}
