/*
 * Stores comments through the current Hibernate session and writes activity log items for comments
 * that are not drafts. It also publishes an event for each creation, update and resolution change.
 * Creation takes two steps: createComment saves the comment, then announceCommentCreation flushes,
 * logs and publishes. Posting a draft goes through announceCommentUpdate with wasDraft true, so it
 * is logged as an addition. Deleting only flags the comment and stamps its update time, and both
 * counting and draft posting skip flagged comments.
 */
package com.evbevex.crucible.model.managers.impl;

import com.atlassian.crucible.event.CommentCreatedEventImpl;
import com.atlassian.crucible.event.CommentResolutionChangedEventImpl;
import com.atlassian.crucible.event.CommentUpdatedEventImpl;
import com.atlassian.crucible.spi.PermId;
import com.atlassian.crucible.spi.data.CommentData;
import com.atlassian.crucible.spi.data.CommentResolutionData;
import com.atlassian.crucible.spi.data.CommentResolutionStatus;
import com.atlassian.crucible.spi.impl.SPIUserUtils;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.fecru.user.FecruUser;
import com.evbevex.crucible.hibernate.HibernateUtil;
import com.evbevex.crucible.model.Comment;
import com.evbevex.crucible.model.CommentResolution;
import com.evbevex.crucible.model.LogItem;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.model.discussion.DiscussionClauses;
import com.evbevex.crucible.model.discussion.ReviewDiscussionBrowser;
import com.evbevex.crucible.model.managers.CommentManager;
import com.evbevex.crucible.model.managers.LogAction;
import com.evbevex.fisheye.user.UserManager;

import java.util.Date;

import org.hibernate.Session;

/**
 * Comments in the product database. Posted comments are logged in their review's activity (drafts when posted),
 * and each change is published as an event.
 */
public class DefaultCommentManager implements CommentManager {
    private final EventPublisher eventPublisher;
    private final SPIUserUtils spiUserUtils;
    private final UserManager userManager;

    public DefaultCommentManager(EventPublisher eventPublisher, SPIUserUtils spiUserUtils, UserManager userManager) {
        this.eventPublisher = eventPublisher;
        this.spiUserUtils = spiUserUtils;
        this.userManager = userManager;
    }

    private Session session() {
        return HibernateUtil.currentSession();
    }

    @Override
    public Comment getById(Integer id) {
        return (Comment) session().get(Comment.class, id);
    }

    @Override
    public ReviewDiscussionBrowser comments(Review review) {
        return new ReviewDiscussionBrowser(review);
    }

    @Override
    public Comment createComment(String message, Review review, FecruUser user) {
        Comment comment = new Comment(review, user, message, false);
        session().save(comment);
        return comment;
    }

    private static PermId<CommentData> permId(Comment comment) {
        return new PermId<CommentData>(comment.getPermaId());
    }

    private void log(Comment comment, LogAction action) {
        log(comment, comment.getUser(), action);
    }

    private void log(Comment comment, FecruUser user, LogAction action) {
        // The comment id fills the LogItem's fourth slot, and the message text read at this moment
        // becomes the description.
        session().save(new LogItem(comment.getReview().getId(), user, action.getKey(), comment.getId(),
                comment.getMessage()));
    }

    @Override
    public void announceCommentCreation(Comment comment) {
        // Pushes the comment's pending insert to the database before the log item that refers to
        // its id is saved and before the event goes out.
        session().flush();
        // Drafts are not logged on creation; they are logged as added only when later posted
        // through announceCommentUpdate.
        if (!comment.isDraft()) {
            log(comment, LogAction.COMMENT_ADDED);
        }
        Review review = comment.getReview();
        eventPublisher.publish(new CommentCreatedEventImpl(review.getPermId(),
                spiUserUtils.createUserData(comment.getUser()), permId(comment), comment.isDraft(), review.getType(),
                comment.getLastResolutionStatus()));
    }

    @Override
    public void announceCommentUpdate(Comment comment, String oldMessage, boolean wasDraft,
                                      CommentResolutionStatus oldResolutionStatus) {
        if (!comment.isDraft()) {
            // A comment that was a draft and is now posted logs COMMENT_ADDED, and one already
            // posted logs COMMENT_UPDATED. A comment that is still a draft logs nothing, though
            // its event is still published.
            log(comment, wasDraft ? LogAction.COMMENT_ADDED : LogAction.COMMENT_UPDATED);
        }
        Review review = comment.getReview();
        eventPublisher.publish(new CommentUpdatedEventImpl(review.getPermId(),
                spiUserUtils.createUserData(comment.getUser()), permId(comment), oldMessage, wasDraft,
                comment.isDraft(), review.getType(), oldResolutionStatus, comment.getLastResolutionStatus()));
    }

    @Override
    public void resolveComment(Integer commentId, String username, CommentResolutionStatus status) {
        Comment comment = getById(commentId);
        // A null username gives a null user, which is stored as the resolver and as the log
        // entry's user.
        FecruUser user = username == null ? null : userManager.getUser(username);
        // The previous resolution is captured before addResolution, so the event carries both the
        // old and the new one; a comment with no resolution yet gives null old data.
        CommentResolutionData old = toData(comment.getLastResolution());
        CommentResolution resolution = new CommentResolution(status, user, new Date());
        comment.addResolution(resolution);
        // Resolution changes are logged as COMMENT_CHANGED under the resolving user rather than
        // the author, and they are logged even for drafts.
        log(comment, user, LogAction.COMMENT_CHANGED);
        eventPublisher.publish(new CommentResolutionChangedEventImpl(comment.getReview().getPermId(),
                spiUserUtils.createUserData(user), permId(comment), old,
                toData(resolution)));
    }

    private CommentResolutionData toData(CommentResolution resolution) {
        return resolution == null ? null : new CommentResolutionData(resolution.getStatus(),
                spiUserUtils.createUserData(resolution.getFecruUser()), resolution.getCreatedDate());
    }

    @Override
    public void publishCommentAndAnnounce(Comment comment) {
        if (comment.isDraft()) {
            comment.setDraft(false);
            // The current message is passed as the old message because only the draft flag
            // changes, and wasDraft true makes the log say COMMENT_ADDED. Comments already posted
            // are left untouched, with no event.
            announceCommentUpdate(comment, comment.getMessage(), true, comment.getLastResolutionStatus());
        }
    }

    @Override
    public void publishDraftCommentsAndAnnounce(Review review, FecruUser user) {
        for (Comment c : comments(review).where(DiscussionClauses.draft()).collect()) {
            // Only the given user's own drafts are posted, and deleted drafts stay drafts.
            if (c.getUser().equals(user) && !c.isDeleted()) {
                publishCommentAndAnnounce(c);
            }
        }
    }

    @Override
    public void deleteComment(Comment comment) {
        // This is a soft delete: the comment stays in the session, flagged, and the other methods
        // filter it out.
        comment.setDeleted(true);
        comment.setUpdatedDateTime(System.currentTimeMillis());
    }

    @Override
    public int getReviewCommentCount(Review review, FecruUser user, boolean draftsOnly, boolean defectsOnly,
                                     Long from, Long to) {
        int count = 0;
        for (Comment c : comments(review).where(DiscussionClauses.not(DiscussionClauses.deleted())).collect()) {
            // A draft counts only when draftsOnly is set and it belongs to the user; a posted
            // comment counts only when draftsOnly is false. For example, draftsOnly false counts
            // every undeleted posted comment by anyone.
            boolean visible = c.isDraft() ? draftsOnly && c.getUser().equals(user) : !draftsOnly;
            long created = c.getCreateDate().getTime();
            // Both bounds are inclusive epoch milliseconds, and a null bound leaves that side
            // open. With from=1000 and to=2000, comments created at 1000 and at 2000 both count.
            if (visible && (!defectsOnly || c.isDefectRaised()) && (from == null || created >= from)
                    && (to == null || created <= to)) {
                count++;
            }
        }
        return count;
    }
}
