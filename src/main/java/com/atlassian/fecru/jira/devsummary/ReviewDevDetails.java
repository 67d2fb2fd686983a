/*
 * Holds plain value objects describing reviews for a JIRA issue's development summary: users by
 * name, reviewers with a completion flag, and per-review details. Nothing is computed here;
 * callers fill ReviewDetails through its constructor and read it back through getters.
 * UsernameToUserFunction is a Guava Function so a list of names can become DevDetailsUser objects
 * in one transform, and the two static factories are how code outside this package makes a
 * Reviewer.
 */
package com.atlassian.fecru.jira.devsummary;

import com.google.common.base.Function;

import java.util.Date;
import java.util.List;

/**
 * Reviews as the development summary of a JIRA issue shows them.
 */
public class ReviewDevDetails {
    /** A user by name. */
    public static class DevDetailsUser {
        private final String username;

        public DevDetailsUser(String username) {
            this.username = username;
        }

        public String getUsername() {
            return username;
        }

        /** Makes the user of a name, null for none. */
        public static class UsernameToUserFunction implements Function<String, DevDetailsUser> {
            @Override
            public DevDetailsUser apply(String username) {
                // A null name yields a null user rather than a user holding null, so a transform
                // over names keeps null entries null.
                return username == null ? null : new DevDetailsUser(username);
            }
        }
    }

    /** A reviewer and whether it completed. */
    public static class Reviewer {
        private final DevDetailsUser user;
        private final boolean complete;

        /**
         * Package-private, so code outside this package must use newCompleteReviewer or
         * newIncompleteReviewer, which fix the flag.
         */
        Reviewer(DevDetailsUser user, boolean complete) {
            this.user = user;
            this.complete = complete;
        }

        public DevDetailsUser getUser() {
            return user;
        }

        public boolean isComplete() {
            return complete;
        }
    }

    public static Reviewer newCompleteReviewer(DevDetailsUser user) {
        return new Reviewer(user, true);
    }

    public static Reviewer newIncompleteReviewer(DevDetailsUser user) {
        return new Reviewer(user, false);
    }

    /** A review: its id, state, title, dates, comment count, author, moderator and reviewers. */
    public static class ReviewDetails {
        private final String id;
        private final String state;
        private final String title;
        private final Date dueDate;
        private final Date lastModified;
        private final int commentCount;
        private final DevDetailsUser author;
        private final DevDetailsUser moderator;
        private final List<Reviewer> reviewers;

        /**
         * Checks nothing: any argument may be null, and the reviewers list and both dates are kept
         * as the very objects passed, so a caller's later changes to them show through the
         * getters.
         */
        public ReviewDetails(String id, String state, String title, Date dueDate, Date lastModified,
                             int commentCount, DevDetailsUser author, DevDetailsUser moderator,
                             List<Reviewer> reviewers) {
            this.id = id;
            this.state = state;
            this.title = title;
            this.dueDate = dueDate;
            this.lastModified = lastModified;
            this.commentCount = commentCount;
            this.author = author;
            this.moderator = moderator;
            this.reviewers = reviewers;
        }

        public String getId() {
            return id;
        }

        public String getState() {
            return state;
        }

        public String getTitle() {
            return title;
        }

        public Date getDueDate() {
            return dueDate;
        }

        public Date getLastModified() {
            return lastModified;
        }

        public int getCommentCount() {
            return commentCount;
        }

        public DevDetailsUser getAuthor() {
            return author;
        }

        public DevDetailsUser getModerator() {
            return moderator;
        }

        public List<Reviewer> getReviewers() {
            return reviewers;
        }
    }
}
