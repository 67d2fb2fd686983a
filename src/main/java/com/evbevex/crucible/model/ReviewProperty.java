/*
 * Holds a name and value pair tied to a review; after construction only the value can be replaced,
 * through setValue.
 */
package com.evbevex.crucible.model;

/**
 * A named value kept with a review.
 */
public class ReviewProperty {
    private Integer id;
    private Review review;
    private String name;
    private String value;

    /**
     * Leaves every field null; nothing in this class sets the id or the review afterwards.
     */
    ReviewProperty() {
    }

    public ReviewProperty(Review review, String name, String value) {
        this.review = review;
        this.name = name;
        this.value = value;
    }

    public Integer getId() {
        return id;
    }

    public Review getReview() {
        return review;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
