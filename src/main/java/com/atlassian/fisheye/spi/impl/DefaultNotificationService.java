/*
 * Turns a NotificationData into at most one mail. Each recipient's user name is looked up in the
 * user manager and the mail addresses found are collected. If any exist, the subject and text body
 * go to all of them through the Mailer as a single message.
 */
package com.atlassian.fisheye.spi.impl;

import com.atlassian.crucible.spi.data.UserData;
import com.atlassian.fecru.user.FecruUser;
import com.atlassian.fisheye.spi.data.MailMessageData;
import com.atlassian.fisheye.spi.data.NotificationData;
import com.atlassian.fisheye.spi.services.NotificationService;
import com.evbevex.crucible.hibernate.HibernateUtil;
import com.evbevex.fisheye.mail.Mailer;
import com.evbevex.fisheye.user.UserManager;
import com.google.common.base.Strings;

/**
 * Mails a notification's text body to each recipient that has a mail address.
 */
public class DefaultNotificationService implements NotificationService {
    private final Mailer mailer;
    private final UserManager userManager;

    public DefaultNotificationService(Mailer mailer, UserManager userManager) {
        this.mailer = mailer;
        this.userManager = userManager;
    }

    public void notify(NotificationData notification) {
        MailMessageData mail = new MailMessageData();
        try {
            for (UserData recipient : notification.getRecipients()) {
                FecruUser user = userManager.getUser(recipient.getUserName());
                // Users that cannot be found, or whose mail address is null or empty, are skipped
                // without error.
                if (user != null && !Strings.isNullOrEmpty(user.getEmail())) {
                    mail.addRecipient(user.getEmail());
                }
            }
        } finally {
            // The session is closed in finally, before the mail is sent, so it is released even
            // when a lookup throws.
            HibernateUtil.closeSession();
        }
        // With no usable address, nothing is built further and nothing is sent.
        if (mail.getRecipients().isEmpty()) {
            return;
        }
        mail.setSubject(notification.getSubject());
        // Only the text body goes out, as plain text in UTF-8.
        mail.setBodyText("text/plain; charset=UTF-8", notification.getTextBody());
        mailer.sendMessage(mail);
    }
}
