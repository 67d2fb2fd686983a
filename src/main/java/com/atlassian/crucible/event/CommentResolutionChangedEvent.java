package com.atlassian.crucible.event;

/**
 * A review comment was changed in its resolution.
 */
public interface CommentResolutionChangedEvent extends ReviewCommentEvent {
}
