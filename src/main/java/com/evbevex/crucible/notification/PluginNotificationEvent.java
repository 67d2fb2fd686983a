/*
 * Carries a plugin's message as a notification tied to no review, since the constructor passes
 * null as the review; subject and bodies are kept as given, and as transient fields they are left
 * out of Java serialization.
 */
package com.evbevex.crucible.notification;

import com.atlassian.fecru.user.FecruUser;

/**
 * A message a plugin sends to users.
 */
public class PluginNotificationEvent extends NotificationEvent {
    private transient String groupType;
    private transient String subject;
    private transient String htmlBody;
    private transient String textBody;

    PluginNotificationEvent() {
    }

    public PluginNotificationEvent(FecruUser actioner, String groupType, String subject, String htmlBody,
                                   String textBody) {
        super(actioner, null);
        this.groupType = groupType;
        this.subject = subject;
        this.htmlBody = htmlBody;
        this.textBody = textBody;
    }

    @Override
    public String getSubject() {
        return subject;
    }

    @Override
    public String getBody() {
        // Prefers the plain-text body and falls back to the HTML one, so an event given only HTML
        // still has a body; the result is null only when both are null.
        return textBody != null ? textBody : htmlBody;
    }
}
