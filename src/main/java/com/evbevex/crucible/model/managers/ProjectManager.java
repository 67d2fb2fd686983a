package com.evbevex.crucible.model.managers;

import com.atlassian.fecru.user.FecruUser;
import com.evbevex.crucible.model.Project;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.model.ReviewPermaId;
import com.evbevex.fisheye.rep.DbException;

/**
 * Finds projects and numbers their reviews.
 */
public interface ProjectManager {
    /**
     * The project a review without one belongs to.
     */
    Project getDefaultProject();

    /**
     * The next perma id (KEY-n) of the project, given to the review.
     */
    ReviewPermaId getNextPermaId(Project project, Review review);

    /**
     * @return the project of that key, null for none
     */
    Project getProjectByKey(String key);

    /**
     * Whether the user may be a reviewer in the project: anyone when the project names no allowed reviewer
     * groups, else the members of those groups.
     */
    boolean isAllowedReviewer(Project project, FecruUser user);

    /** Moves the review to the project, where it takes the project's next perma id (the old ones stay its). */
    void moveReviewToProject(Review review, Project project) throws DbException;
    /**
     * Looks up by database id, unlike getProjectByKey, which takes the project key.
     */
    Project getProjectById(Integer id);
}
