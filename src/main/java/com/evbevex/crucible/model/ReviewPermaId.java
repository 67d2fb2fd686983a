package com.evbevex.crucible.model;

/**
 * A perma id a review has had: a review keeps the ids of the projects it was moved through.
 */
public class ReviewPermaId {
    private Integer id;
    private Review review;
    private PermaIdKey permaIdKey;

    ReviewPermaId() {
    }

    /**
     * The key is built here from the project key and number.
     */
    public ReviewPermaId(Review review, String projKey, int number) {
        this.review = review;
        this.permaIdKey = new PermaIdKey(projKey, number);
    }

    public Integer getId() {
        return id;
    }

    void setId(Integer id) {
        this.id = id;
    }

    public Review getReview() {
        return review;
    }

    void setReview(Review review) {
        this.review = review;
    }

    public PermaIdKey getPermaIdKey() {
        return permaIdKey;
    }

    void setPermaIdKey(PermaIdKey permaIdKey) {
        this.permaIdKey = permaIdKey;
    }

    public String getProjKey() {
        // Needs the key set; the no-argument constructor leaves it null, and this then throws
        // NullPointerException.
        return permaIdKey.getProjKey();
    }

    @Override
    public String toString() {
        return permaIdKey.toString();
    }
}
