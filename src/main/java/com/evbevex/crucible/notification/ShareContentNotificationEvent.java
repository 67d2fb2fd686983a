/*
 * Shares a review with recipients the sharer chose; both the recipients and the message are sent
 * as given, not taken from the review.
 */
package com.evbevex.crucible.notification;

import com.atlassian.fecru.user.FecruUser;
import com.evbevex.crucible.model.Review;

import java.util.Collection;

/**
 * A user shares a review with other users, with a message.
 */
public class ShareContentNotificationEvent extends NotificationEvent {
    private transient Collection<FecruUser> recipients;
    private transient String message;

    ShareContentNotificationEvent() {
    }

    public ShareContentNotificationEvent(FecruUser user, Review review, Collection<FecruUser> recipients,
                                         String message) {
        super(user, review);
        this.recipients = recipients;
        this.message = message;
    }

    @Override
    public Collection<FecruUser> getDefaultRecipients() {
        // Returns the collection passed to the constructor; the no-argument constructor leaves it
        // null.
        return recipients;
    }

    @Override
    public String getSubject() {
        // With a user the subject reads "[Crucible] <name> shared <title>"; with none it is just
        // "[Crucible] <title>".
        return "[Crucible] " + (getUser() == null ? "" : getUser().getDisplayName() + " shared ") + reviewTitle();
    }

    @Override
    public String getBody() {
        // With no message the body is only the review link and a line break.
        return (message == null ? "" : message + "\n\n") + reviewLink() + "\n";
    }
}
