package com.evbevex.crucible.notification;

import com.atlassian.fecru.user.FecruUser;
import com.evbevex.crucible.model.Review;

import java.text.DateFormat;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Locale;

/**
 * Reminds the reviewers who have not completed a review, by its due date.
 */
public class ReviewReminderNotificationEvent extends NotificationEvent {
    private transient String message;

    ReviewReminderNotificationEvent() {
    }

    /**
     * @param user who sends the reminder, null when the reminder date sends it
     */
    public ReviewReminderNotificationEvent(FecruUser user, Review review) {
        super(user, review);
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /** The reviewers who have not completed. */
    @Override
    public Collection<FecruUser> getDefaultRecipients() {
        // Reviewers minus those who completed. The author and creator are told only if they are
        // reviewers. A null review throws here.
        Collection<FecruUser> recipients = new LinkedHashSet<FecruUser>(getReview().getReviewers());
        recipients.removeAll(getReview().getCompletedReviewers());
        return recipients;
    }

    @Override
    public String getSubject() {
        return "[Crucible] Reminder: " + reviewTitle();
    }

    @Override
    public String getBody() {
        // Formats a long date and short time in US English, whatever the server locale. With no
        // due date the sentence is left out.
        String due = getReview().getDueDate() == null ? "" : " It is due "
                + DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT, Locale.US)
                .format(getReview().getDueDate()) + ".";
        return "Please complete your review of " + getReview().getPermaId() + "." + due + "\n\n"
                + (message == null ? "" : message + "\n\n") + reviewLink() + "\n";
    }
}
