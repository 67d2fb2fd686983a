package com.evbevex.crucible.notification;

import com.atlassian.fecru.user.FecruUser;
import com.evbevex.crucible.model.FRXRevision;
import com.evbevex.crucible.model.Review;

import java.util.List;
import java.util.Set;

/**
 * Tells users by mail of what happens in their reviews, and reminds reviewers of reviews that are due.
 */
public interface NotificationManager {
    /** The recipients still to be mailed (toSend), or all, of events after the date (null: any). */
    List<Notification> getNotifications(boolean toSend, Long afterDate);

    /** Deletes the sent notifications of closed, abandoned and rejected reviews. */
    void deleteStaleNotifications();

    /** The unsent notifications of the same user and review as the one given. */
    List<Notification> getRelatedNotifications(Notification notification);

    /** Tells the user (or, for null, the review's participants) a message about the review. */
    void noteGeneralMsg(Review review, FecruUser user, FecruUser to, String message);

    void noteFRXRevisionAdded(Review review, FRXRevision frxRev, FecruUser user);

    /**
     * PluginNotificationEvent mails the text body and falls back to the HTML body only when the
     * text body is null.
     */
    void notePluginMsg(FecruUser actioner, Set<FecruUser> recipients, String groupType, String subject,
                       String htmlBody, String textBody);

    /**
     * ShareContentNotificationEvent returns the users it was given as its default recipients.
     */
    void doShareContent(ShareContentNotificationEvent notificationEvent);

    void deleteNotifications(Review review);

    /** Publishes a reminder event for each review whose reminder date came within the last hour. */
    void findAndFireReminders();
}
