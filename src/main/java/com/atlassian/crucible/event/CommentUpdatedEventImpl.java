/*
 * Describes an edit to a comment, keeping the previous text, the draft flag and the resolution
 * status from before and after the edit. The private getEventType reduces the two draft flags to
 * an UpdateType, and both calculateEventName and isNeedsResolution switch on it. As a result,
 * publishing a draft is reported like a new comment, while edits to drafts get no name and never
 * need resolution.
 */
package com.atlassian.crucible.event;

import com.atlassian.analytics.api.annotations.EventName;
import com.atlassian.crucible.spi.PermId;
import com.atlassian.crucible.spi.data.CommentData;
import com.atlassian.crucible.spi.data.CommentResolutionStatus;
import com.atlassian.crucible.spi.data.ReviewData;
import com.atlassian.crucible.spi.data.UserData;
import com.evbevex.crucible.model.Review;

import javax.annotation.Nullable;

/**
 * Sent when a comment is edited.
 */
public class CommentUpdatedEventImpl extends ReviewCommentEventImpl implements CommentUpdatedEvent {
    private final String oldCommentText;
    private final boolean wasDraft;
    private final boolean isDraft;
    /**
     * Null when the comment had no resolution status before the edit.
     */
    @Nullable
    private final CommentResolutionStatus oldResolutionStatus;
    @Nullable
    private final CommentResolutionStatus newResolutionStatus;

    public CommentUpdatedEventImpl(PermId<ReviewData> reviewPermId,
                                   UserData actioner,
                                   PermId<CommentData> commentPermId,
                                   String oldCommentText,
                                   boolean wasDraft,
                                   boolean isDraft,
                                   Review.ReviewType type,
                                   @Nullable CommentResolutionStatus oldResolutionStatus,
                                   @Nullable CommentResolutionStatus newResolutionStatus) {
        super(reviewPermId, actioner, commentPermId, type);
        this.oldCommentText = oldCommentText;
        this.wasDraft = wasDraft;
        this.isDraft = isDraft;
        this.oldResolutionStatus = oldResolutionStatus;
        this.newResolutionStatus = newResolutionStatus;
    }

    @Override
    public String getOldMessage() {
        return oldCommentText;
    }

    @Override
    public boolean isWasDraft() {
        return wasDraft;
    }

    public boolean isDraft() {
        return isDraft;
    }

    @Nullable
    public CommentResolutionStatus getOldResolutionStatus() {
        return oldResolutionStatus;
    }

    @Nullable
    public CommentResolutionStatus getNewResolutionStatus() {
        return newResolutionStatus;
    }

    @EventName
    public String calculateEventName() {
        String base;
        // Types other than REVIEW and SNIPPET return null before the draft flags are looked at.
        if (Review.ReviewType.REVIEW.equals(type)) {
            base = "cru.review.";
        } else if (Review.ReviewType.SNIPPET.equals(type)) {
            base = "cru.snippet.";
        } else {
            return null;
        }
        switch (getEventType()) {
        // Posting a draft gives the same name as a newly created published comment, e.g.
        // "cru.review.comment.created" for a review.
        case POST_DRAFT:
            return base + "comment.created";
        case EDIT_PUBLISHED:
            return base + "comment.edited";
        default:
            return null;
        }
    }

    private enum UpdateType {POST_DRAFT, EDIT_PUBLISHED, EDIT_DRAFT}

    /**
     * For a posted draft any new status counts; for a published edit only a status added where
     * none existed counts, so changing one non-null status to another returns false.
     */
    public boolean isNeedsResolution() {
        switch (getEventType()) {
        case POST_DRAFT:
            return newResolutionStatus != null;
        case EDIT_PUBLISHED:
            return oldResolutionStatus == null && newResolutionStatus != null;
        default:
            return false;
        }
    }

    /**
     * wasDraft true and isDraft false gives POST_DRAFT; both false gives EDIT_PUBLISHED; whenever
     * isDraft is true the result is EDIT_DRAFT, including a published comment turned back into a
     * draft.
     */
    private UpdateType getEventType() {
        if (wasDraft && !isDraft) {
            return UpdateType.POST_DRAFT;
        } else if (!wasDraft && !isDraft) {
            return UpdateType.EDIT_PUBLISHED;
        } else {
            return UpdateType.EDIT_DRAFT;
        }
    }
}
