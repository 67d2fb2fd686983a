package com.atlassian.crucible.event;

/**
 * A review comment was created.
 */
public interface CommentCreatedEvent extends ReviewCommentEvent {
}
