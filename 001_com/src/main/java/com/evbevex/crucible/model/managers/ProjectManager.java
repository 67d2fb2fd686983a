package com.evbevex.crucible.model.managers;

import com.evbevex.crucible.model.Project;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.model.ReviewPermaId;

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
}
