package com.evbevex.crucible.model;

/**
 * A state of the review workflow, such as Draft or Review.
 */
public class State {
    private final String name;
    private final boolean draft;
    private final boolean review;
    private final boolean closedMeta;

    public State(String name, boolean draft, boolean review, boolean closedMeta) {
        this.name = name;
        this.draft = draft;
        this.review = review;
        this.closedMeta = closedMeta;
    }

    /**
     * The name stored with the review.
     */
    public String getName() {
        return name;
    }

    public boolean isDraftState() {
        return draft;
    }

    /**
     * True while reviewers are at work.
     */
    public boolean isReviewState() {
        return review;
    }

    /**
     * True for the states that end a review (Closed, Dead, Rejected).
     */
    public boolean isClosedMetaState() {
        return closedMeta;
    }

    @Override
    public String toString() {
        return name;
    }
}
