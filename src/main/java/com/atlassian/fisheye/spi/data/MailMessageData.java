/*
 * Mutable holder of one outgoing mail, filled in by setters and then read by the mail sender.
 * Recipients are added one at a time, and the body is set together with its content type.
 */
package com.atlassian.fisheye.spi.data;

import java.util.ArrayList;
import java.util.List;

/**
 * A mail to send: recipients, sender (address and display name), subject and a body of a content type.
 */
public class MailMessageData {
    /**
     * Keeps insertion order and duplicates. getRecipients returns this same list, so changes made
     * through it change the message.
     */
    private final List<String> recipients = new ArrayList<>();
    private String from;
    private String fromDisplayName;
    private String subject;
    private String contentType;
    private String bodyText;

    public void addRecipient(String recipient) {
        recipients.add(recipient);
    }

    public List<String> getRecipients() {
        return recipients;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getFromDisplayName() {
        return fromDisplayName;
    }

    public void setFromDisplayName(String fromDisplayName) {
        this.fromDisplayName = fromDisplayName;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getContentType() {
        return contentType;
    }

    public String getBodyText() {
        return bodyText;
    }

    /**
     * Content type and body are set together, since the type describes this body. The type has no
     * setter of its own.
     */
    public void setBodyText(String contentType, String bodyText) {
        this.contentType = contentType;
        this.bodyText = bodyText;
    }
}
