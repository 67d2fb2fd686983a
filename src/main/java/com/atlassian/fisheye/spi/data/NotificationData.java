/*
 * Holds one notification's actioner, recipients, group type, subject, and HTML and text bodies.
 * The fields have no public setters. They are filled through Builder, which writes straight into
 * the instance it holds and hands that instance back from build.
 */
package com.atlassian.fisheye.spi.data;

import com.atlassian.crucible.spi.data.UserData;

import java.util.Set;

/**
 * A notification (mail) to users: subject, HTML and text bodies, the kind of notification it is.
 */
public class NotificationData {
    private UserData actioner;
    private Set<UserData> recipients;
    private String groupType;
    private String subject;
    private String htmlBody;
    private String textBody;

    public static Builder builder() {
        return new Builder();
    }

    /** Who caused it (null: the program). */
    public UserData getActioner() {
        return actioner;
    }

    public Set<UserData> getRecipients() {
        return recipients;
    }

    public String getGroupType() {
        return groupType;
    }

    public String getSubject() {
        return subject;
    }

    public String getHtmlBody() {
        return htmlBody;
    }

    public String getTextBody() {
        return textBody;
    }

    public static class Builder {
        /**
         * The builder creates its one instance up front, and every setter writes into it and
         * returns the builder for chaining.
         */
        private final NotificationData data = new NotificationData();

        public Builder setActioner(UserData actioner) {
            data.actioner = actioner;
            return this;
        }

        public Builder setRecipients(Set<UserData> recipients) {
            // The set is stored as given, not copied.
            data.recipients = recipients;
            return this;
        }

        public Builder setGroupType(String groupType) {
            data.groupType = groupType;
            return this;
        }

        public Builder setSubject(String subject) {
            data.subject = subject;
            return this;
        }

        public Builder setHtmlBody(String htmlBody) {
            data.htmlBody = htmlBody;
            return this;
        }

        public Builder setTextBody(String textBody) {
            data.textBody = textBody;
            return this;
        }

        /**
         * Returns the same instance rather than a copy, so setters called after build change the
         * object already returned.
         */
        public NotificationData build() {
            return data;
        }
    }
}
