/*
 * Extends review data with reviewers, general and versioned comments, items, transitions, actions
 * and per-user comment stats. Instances come from the nested Builder. It fills a private working
 * instance through the base builder's protected data field. On build it copies that instance field
 * by field, with the base part going through the ReviewData copy constructor. The public no-arg
 * constructor leaves every detail null, and reviewers is the only one with a public setter on this
 * class.
 */
package com.atlassian.crucible.spi.data;

import java.util.Collection;

/**
 * A review with its reviewers, comments, items, and the transitions and actions open to the current user.
 */
public class DetailedReviewData extends ReviewData {
    private Reviewers reviewers;
    private Comments generalComments;
    private Comments versionedComments;
    private ReviewItems reviewItems;
    private Transitions transitions;
    private Actions actions;
    private Collection<CommentStats> commentStats;

    public DetailedReviewData() {
    }

    /**
     * Shallow copy: the comments, items, stats collection and other referenced objects are shared
     * with the source, not cloned.
     */
    private DetailedReviewData(DetailedReviewData other) {
        super(other);
        reviewers = other.reviewers;
        generalComments = other.generalComments;
        versionedComments = other.versionedComments;
        reviewItems = other.reviewItems;
        transitions = other.transitions;
        actions = other.actions;
        commentStats = other.commentStats;
    }

    public Reviewers getReviewers() {
        return reviewers;
    }

    public void setReviewers(Reviewers reviewers) {
        this.reviewers = reviewers;
    }

    public Comments getGeneralComments() {
        return generalComments;
    }

    public Comments getVersionedComments() {
        return versionedComments;
    }

    public ReviewItems getReviewItems() {
        return reviewItems;
    }

    public Transitions getTransitions() {
        return transitions;
    }

    public Actions getActions() {
        return actions;
    }

    public Collection<CommentStats> getCommentStats() {
        return commentStats;
    }

    public static class Builder extends ReviewData.Builder {
        public Builder() {
            super(new DetailedReviewData());
        }

        /**
         * The cast holds because this builder's only constructor hands a DetailedReviewData to the
         * base builder as its working instance.
         */
        private DetailedReviewData detailed() {
            return (DetailedReviewData) data;
        }

        public Builder setReviewers(Reviewers reviewers) {
            detailed().reviewers = reviewers;
            return this;
        }

        public Builder setGeneralComments(Comments comments) {
            detailed().generalComments = comments;
            return this;
        }

        public Builder setVersionedComments(Comments comments) {
            detailed().versionedComments = comments;
            return this;
        }

        public Builder setReviewItems(ReviewItems reviewItems) {
            detailed().reviewItems = reviewItems;
            return this;
        }

        public Builder setTransitions(Transitions transitions) {
            detailed().transitions = transitions;
            return this;
        }

        public Builder setActions(Actions actions) {
            detailed().actions = actions;
            return this;
        }

        public Builder setCommentStats(Collection<CommentStats> commentStats) {
            detailed().commentStats = commentStats;
            return this;
        }

        @Override
        public DetailedReviewData build() {
            // Copies rather than returning the working instance. Setter calls made on this builder
            // afterwards therefore leave already built data alone, and two calls give two distinct
            // objects.
            return new DetailedReviewData(detailed());
        }
    }
}
