/*
 * Tells of a revision added to a review: the subject names the review, and the body says who added
 * which path at which revision, with the review's link.
 */
package com.evbevex.crucible.notification;

import com.atlassian.fecru.user.FecruUser;
import com.evbevex.crucible.model.FRXRevision;
import com.evbevex.crucible.model.Review;

/**
 * A revision was added to a review out of draft.
 */
public class RevisionAddedNotificationEvent extends NotificationEvent {
    private transient FRXRevision frxRevision;

    RevisionAddedNotificationEvent() {
    }

    public RevisionAddedNotificationEvent(FecruUser user, Review review, FRXRevision frxRevision) {
        super(user, review);
        this.frxRevision = frxRevision;
    }

    @Override
    public String getSubject() {
        return "[Crucible] Revisions added to " + reviewTitle();
    }

    @Override
    public String getBody() {
        // With no user, an added src/A.java at revision 42 reads "Someone added src/A.java (42) to
        // " followed by the review's perma id.
        return (getUser() == null ? "Someone" : getUser().getDisplayName()) + " added "
                + frxRevision.getRevision().getPath() + " (" + frxRevision.getRevision().getRevision() + ") to "
                + getReview().getPermaId() + ".\n\n" + reviewLink() + "\n";
    }
}
