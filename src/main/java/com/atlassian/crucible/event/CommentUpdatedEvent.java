package com.atlassian.crucible.event;

/**
 * A review comment was edited or posted from draft.
 */
public interface CommentUpdatedEvent extends ReviewCommentEvent {
    String getOldMessage();

    /**
     * True when the update was posting a draft comment rather than editing one.
     */
    boolean isWasDraft();
}
