package com.evbevex.crucible.model.managers.impl;

import com.evbevex.crucible.hibernate.HibernateUtil;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.model.managers.ReviewManager;

import java.util.List;

/**
 * Finds and changes reviews in the database.
 */
public class DefaultReviewManager implements ReviewManager {
    private static final DefaultReviewManager INSTANCE = new DefaultReviewManager();

    public static DefaultReviewManager get() {
        return INSTANCE;
    }

    /**
     * The reviews whose parent is the given review, oldest first.
     */
    @SuppressWarnings("unchecked")
    public List<Review> getReviewChildren(Review parent) {
        return HibernateUtil.currentSession()
                .createQuery("from Review r where r.parentReview = :parent order by r.id")
                .setEntity("parent", parent).list();
    }
}
