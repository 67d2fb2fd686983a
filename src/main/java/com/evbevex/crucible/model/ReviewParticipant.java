package com.evbevex.crucible.model;

import com.atlassian.fecru.user.FecruUser;
import com.evbevex.crucible.hibernate.HibernateUtil;

import java.util.Date;

/**
 * A user taking part in a review, with the roles held (author, moderator, reviewer) and, for a reviewer, whether
 * the review is complete for them.
 */
public class ReviewParticipant {
    private Integer id;
    private Review review;
    private FecruUser user;
    private boolean author;
    private boolean moderator;
    private boolean reviewer;
    private boolean allComplete;
    private Long completionStatusChangeDate;
    private int percentageComplete;

    public ReviewParticipant() {
    }

    public ReviewParticipant(Review review, FecruUser user) {
        this.review = review;
        this.user = user;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Review getReview() {
        return review;
    }

    public void setReview(Review review) {
        this.review = review;
    }

    public FecruUser getUser() {
        return user;
    }

    public void setUser(FecruUser user) {
        this.user = user;
    }

    public boolean isAuthor() {
        return author;
    }

    public void setAuthor(boolean author) {
        this.author = author;
    }

    public boolean isModerator() {
        return moderator;
    }

    public void setModerator(boolean moderator) {
        this.moderator = moderator;
    }

    public boolean isReviewer() {
        return reviewer;
    }

    public void setReviewer(boolean reviewer) {
        this.reviewer = reviewer;
    }

    public boolean isAllComplete() {
        return allComplete;
    }

    /**
     * Sets the flag without touching the change time; setCompletionStatus is the method that
     * records it.
     */
    void setAllComplete(boolean allComplete) {
        this.allComplete = allComplete;
    }

    /**
     * Sets whether the review is complete for this participant and notes when that changed.
     */
    public void setCompletionStatus(boolean complete) {
        // Only a real change moves the change time, so setting the same value again keeps the
        // earlier time.
        if (complete != allComplete) {
            completionStatusChangeDate = System.currentTimeMillis();
        }
        allComplete = complete;
    }

    /**
     * When the completion last changed, or null if it never did.
     */
    public Date getCompletionStatusChangeDate() {
        // A new Date from the stored milliseconds on each call, so callers cannot alter the stored
        // time; null stays null.
        return completionStatusChangeDate == null ? null : new Date(completionStatusChangeDate);
    }

    Long getCompletionStatusChangeDateTime() {
        return completionStatusChangeDate;
    }

    void setCompletionStatusChangeDateTime(Long time) {
        this.completionStatusChangeDate = time;
    }

    /**
     * How much of the review's content this participant has read, 0 to 100.
     */
    public int getPercentageComplete() {
        return percentageComplete;
    }

    public void setPercentageComplete(int percentageComplete) {
        this.percentageComplete = percentageComplete;
    }

    /**
     * Whether this participant has read the review item.
     */
    public boolean isRead(FileRevisionExtraInfo frx) {
        // Counts the read marks of this participant's user on the item, so it needs an open
        // current session.
        Number n = (Number) HibernateUtil.currentSession()
                .createQuery("select count(*) from FileReadStatus s where s.frx = :frx and s.user = :user")
                .setEntity("frx", frx).setEntity("user", user).uniqueResult();
        // The count comes back as some Number type, so it is read through Number; any count above
        // zero means read.
        return n.intValue() > 0;
    }

    /** The roles given joined with those the user already has in the map (null: none). */
    public static ParticipantsRoles addToExistingRoles(ParticipantsRoles existing, FecruUser user, boolean reviewer,
                                                       boolean author, boolean moderator) {
        // Roles only grow, by OR: a role already held is never dropped. Example: existing
        // reviewer, given author, gives reviewer and author.
        return existing == null ? new ParticipantsRoles(user, reviewer, author, moderator)
                : new ParticipantsRoles(user, existing.reviewer || reviewer, existing.author || author,
                        existing.moderator || moderator);
    }

    /**
     * The roles a participant is to have: its fields are read directly.
     */
    public static class ParticipantsRoles {
        public final FecruUser user;
        public final boolean author;
        public final boolean moderator;
        public final boolean reviewer;

        /**
         * The parameter order is reviewer, author, moderator, not the order of the fields, so
         * swapped booleans go unnoticed.
         */
        public ParticipantsRoles(FecruUser user, boolean reviewer, boolean author, boolean moderator) {
            this.user = user;
            this.author = author;
            this.moderator = moderator;
            this.reviewer = reviewer;
        }
    }
}
