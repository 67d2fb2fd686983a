package com.evbevex.crucible.notification;

import com.atlassian.fecru.user.FecruUser;
import com.atlassian.fisheye.spi.data.MailMessageData;
import com.evbevex.crucible.hibernate.HibernateUtil;
import com.evbevex.crucible.model.Review;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.config.SpringContext;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.mail.Mailer;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A notification event that mails its recipients: each gets a Notification row, marked sent once the mail went
 * out (left to send when no mail server is configured or the user has no address).
 */
public abstract class NotificationEvent extends NotificationEventBase {
    protected NotificationEvent() {
    }

    protected NotificationEvent(FecruUser user, Review review) {
        super(user, review);
    }

    public abstract String getSubject();

    public abstract String getBody();

    /** Who is told when no one is named: the review's participants but the one who acted. */
    public Collection<FecruUser> getDefaultRecipients() {
        // Events with no review, such as plugin messages, have no default recipients and must name
        // them explicitly.
        if (getReview() == null) {
            return Collections.emptySet();
        }
        // The LinkedHashSet keeps participant order and drops repeats, so a creator who is also a
        // participant is told once.
        Set<FecruUser> recipients = new LinkedHashSet<FecruUser>(getReview().getParticipantsAsUsers());
        if (getReview().getCreator() != null) {
            recipients.add(getReview().getCreator());
        }
        // The acting user is not told of their own action. A null user removes nothing.
        recipients.remove(getUser());
        return recipients;
    }

    public void doNotify() {
        doNotify(getDefaultRecipients());
    }

    public void doNotify(FecruUser recipient) {
        doNotify(Collections.singleton(recipient));
    }

    public void doNotify(Collection<FecruUser> recipients) {
        // Looked up on every call; the event keeps no reference to the mailer.
        Mailer mailer = SpringContext.getComponent(Mailer.class, "mailer");
        for (FecruUser recipient : recipients) {
            // A row is saved for each recipient even when no mail goes out, so unsent recipients
            // stay IMMEDIATE.
            Notification notification = new Notification(this, recipient, DeliverySchedule.IMMEDIATE);
            HibernateUtil.currentSession().save(notification);
            // Short-circuit order: no mail is built without a server and an address. A failed send
            // leaves the row IMMEDIATE.
            if (mailer.isConfigured() && recipient.getEmail() != null && mailer.sendMessage(mail(recipient))) {
                notification.setEmail(DeliverySchedule.SENT);
            }
        }
    }

    private MailMessageData mail(FecruUser recipient) {
        MailMessageData mail = new MailMessageData();
        mail.addRecipient(recipient.getEmail());
        // With no acting user the sender name and address are left unset.
        if (getUser() != null) {
            mail.setFromDisplayName(getUser().getDisplayName());
            mail.setFrom(getUser().getEmail());
        }
        mail.setSubject(getSubject());
        mail.setBodyText("text/plain; charset=UTF-8", getBody());
        Logs.MAIL_LOG.debug("Notifying " + recipient.getUsername() + ": " + getSubject());
        return mail;
    }

    /** The address of the review, for the mails. */
    protected String reviewLink() {
        return AppConfig.getsConfig().getSiteURL() + "/cru/" + getReview().getPermaId();
    }

    protected String reviewTitle() {
        return getReview().getPermaId() + ": " + getReview().getName();
    }
}
