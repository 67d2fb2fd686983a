package com.atlassian.crucible.spi.data;

import java.util.List;

/**
 * The review items of a detailed review.
 */
public class ReviewItems {
    /**
     * Public and mutable. It holds the caller's list itself, not a copy.
     */
    public List<ReviewItemData> reviewItem;

    public ReviewItems(List<ReviewItemData> reviewItem) {
        this.reviewItem = reviewItem;
    }
}
