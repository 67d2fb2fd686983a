/*
 * Declares the review operations offered to plugins and the remote API, with no state or logic of
 * its own, so behaviour such as permission checks or what an unknown id does lives in an
 * implementation. Reviews, review items and comments are addressed by PermId values typed to what
 * they name, so a review id cannot be passed where a comment id is wanted. Workflow moves go
 * through changeState with an Action constant rather than a free string.
 */
package com.atlassian.crucible.spi.services;

import com.atlassian.crucible.spi.PermId;
import com.atlassian.crucible.spi.data.ChangesetData;
import com.atlassian.crucible.spi.data.CommentData;
import com.atlassian.crucible.spi.data.CommentResolutionStatus;
import com.atlassian.crucible.spi.data.CustomFilterData;
import com.atlassian.crucible.spi.data.DetailedReviewData;
import com.atlassian.crucible.spi.data.GeneralCommentData;
import com.atlassian.crucible.spi.data.ReviewData;
import com.atlassian.crucible.spi.data.ReviewItemData;
import com.atlassian.crucible.spi.data.ReviewerData;
import com.atlassian.crucible.spi.data.UserData;
import com.atlassian.crucible.spi.data.VersionedLineCommentData;

import java.util.List;
import java.util.Set;

/**
 * Reviews for plugins and the remote API: creating them, their content, reviewers, comments and workflow, as the
 * current user.
 */
public interface ReviewService {
    /** The workflow actions of a review, by their action names. */
    enum Action {
        /**
         * Each constant carries its action string in the form "action:" plus a verb and "Review";
         * the field is private, so callers reach the string only through getActionString, and name
         * and string must be kept in step by hand.
         */
        Submit("action:submitReview"), Approve("action:approveReview"), Reject("action:rejectReview"),
        Abandon("action:abandonReview"), Summarize("action:summarizeReview"), Close("action:closeReview"),
        Reopen("action:reopenReview"), Recover("action:recoverReview"), Complete("action:completeReview"),
        Uncomplete("action:uncompleteReview");

        private final String actionString;

        Action(String actionString) {
            this.actionString = actionString;
        }

        public String getActionString() {
            return actionString;
        }
    }

    ReviewData createReview(ReviewData reviewData);

    /**
     * Both create-from-content methods declare the checked ChangeSetContentTooLargeException, so
     * every caller must handle content over a size limit; plain createReview declares none.
     */
    ReviewData createReviewFromPatch(ReviewData reviewData, String patch) throws ChangeSetContentTooLargeException;

    /**
     * All the changesets of one call are named against the single repository given.
     */
    ReviewData createReviewFromChangeSets(ReviewData reviewData, String repository, List<ChangesetData> changesets)
            throws ChangeSetContentTooLargeException;

    ReviewData getReview(PermId<ReviewData> id);

    DetailedReviewData getReviewDetails(PermId<ReviewData> id);

    List<ReviewItemData> getReviewItemsForReview(PermId<ReviewData> id);

    /**
     * Line comments attach to a review item id, general comments to the review id, and replies to
     * a parent comment id; the PermId type parameter keeps these apart.
     */
    VersionedLineCommentData addComment(PermId<ReviewItemData> id, VersionedLineCommentData comment);

    GeneralCommentData addGeneralComment(PermId<ReviewData> id, GeneralCommentData comment);

    GeneralCommentData addReply(PermId<CommentData> commentId, GeneralCommentData comment);

    CommentData getComment(PermId<CommentData> id);

    void updateComment(PermId<CommentData> commentId, GeneralCommentData newContent);

    void setCommentResolution(PermId<CommentData> commentId, CommentResolutionStatus status);

    void removeComment(PermId<CommentData> commentId);

    CommentData markCommentAsRead(PermId<CommentData> commentId);

    CommentData markCommentAsLeaveUnread(PermId<CommentData> commentId);

    List<GeneralCommentData> getGeneralComments(PermId<ReviewData> id);

    List<ReviewData> getFilteredReviews(String filter, boolean details);

    List<ReviewData> getCustomFilterReviews(CustomFilterData filter, boolean details);

    /**
     * Takes an Action constant, so only the ten listed workflow moves can be asked for here.
     */
    ReviewData changeState(PermId<ReviewData> id, Action action);

    ReviewData closeReviewWithSummary(PermId<ReviewData> id, String message);

    void completeReview(PermId<ReviewData> id, boolean complete);

    Set<ReviewerData> getAllReviewers(PermId<ReviewData> id);

    /**
     * Adds several users in one call from an array of names, while removeReviewer takes one name
     * per call.
     */
    void addReviewers(PermId<ReviewData> id, String[] userNames);

    void removeReviewer(PermId<ReviewData> id, String userName);

    List<UserData> remindIncompleteReviewers(PermId<ReviewData> id);

    boolean hasPermission(PermId<ReviewData> id, String actionName);
}
