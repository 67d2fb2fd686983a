/*
 * Notification event whose mail carries a free-text message: the subject is "[Crucible] " followed
 * by the review's perma id and name, and the body is the message, a blank line and the review's
 * link.
 */
package com.evbevex.crucible.notification;

import com.atlassian.fecru.user.FecruUser;
import com.evbevex.crucible.model.Review;

/**
 * A message about a review (a reviewer added or removed, ...).
 */
public class GeneralNotificationEvent extends NotificationEvent {
    private transient String message;

    GeneralNotificationEvent() {
    }

    public GeneralNotificationEvent(FecruUser user, Review review, String message) {
        super(user, review);
        this.message = message;
    }

    @Override
    public String getSubject() {
        return "[Crucible] " + reviewTitle();
    }

    @Override
    public String getBody() {
        return message + "\n\n" + reviewLink() + "\n";
    }
}
