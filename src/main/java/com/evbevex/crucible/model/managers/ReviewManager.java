package com.evbevex.crucible.model.managers;

import com.atlassian.fecru.user.FecruUser;
import com.atlassian.fisheye.Visitor;
import com.evbevex.crucible.model.Project;
import com.evbevex.crucible.model.PermaIdKey;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.model.ReviewParticipant;
import com.evbevex.crucible.model.Role;
import com.evbevex.crucible.view.reviewfilters.ReviewFilterDef;

import java.util.Collection;

/**
 * Finds and changes reviews.
 */
public interface ReviewManager {
    /**
     * The four review roles, as shared constants made once when the interface loads.
     */
    Role CREATOR = new Role("creator");
    Role AUTHOR = new Role("author");
    Role MODERATOR = new Role("moderator");
    Role REVIEWER = new Role("reviewer");

    /**
     * A new draft review of the project, with the project's defaults (moderator, reviewers, duration), saved and
     * numbered.
     */
    Review createReviewWithDefaults(ProjectManager projectManager, Project project, String name, FecruUser creator);

    Review createSnippetReviewWithDefaults(ProjectManager projectManager, Project project, String name,
                                           FecruUser creator);

    /**
     * @return the review of that perma id (or an earlier one of it), null for none
     * @throws com.evbevex.crucible.model.PermaIdFormatException when the text is no perma id
     */
    Review getReviewByPermaId(String permaId);

    /** The project key and number of a perma id (CR-12), or null when it is none. */
    default PermaIdKey parsePermaId(String permaId) {
        // Only parses the text. The review is not looked up, so the project or number may not
        // exist.
        return PermaIdKey.parsePermaId(permaId);
    }

    Review getReviewById(Integer id);

    /** The reviews of the ids that exist. */
    Collection<Review> getReviewsByIds(Collection<Integer> ids);

    /** Makes the user a reviewer; a participant who is already author or moderator stays no reviewer. */
    ReviewParticipant addReviewer(Review review, FecruUser user);

    Collection<Review> getReviews();

    Collection<Review> getReviewsInStates(String[] states);

    /**
     * @param title words the review names must contain, null for any
     */
    Collection<Review> getMatchingReviews(ReviewFilterDef filter, String title);

    boolean deleteReview(Review review, FecruUser user);

    /**
     * Moves the review along the workflow by the action, logging the change.
     *
     * @throws IllegalStateException when the action leads nowhere from the review's state
     */
    void changeStateWithoutPermissionsCheck(Review review, String actionName, FecruUser user);

    /** Marks the user's review as completed or not. */
    void completeReview(Review review, FecruUser user, boolean complete);

    /** Shows the visitor every review. */
    void visitAllReviews(Visitor<Review> visitor);
}
