package com.evbevex.crucible.notification;

import com.atlassian.fecru.user.FecruUser;

/**
 * A recipient of a notification event, with how (and whether yet) the user is told by email (a DeliverySchedule
 * value).
 */
public class Notification {
    private Integer id;
    /**
     * The event this row is a recipient of. Many rows share one event, one per recipient.
     */
    private NotificationEventBase noteStore;
    private FecruUser user;
    /**
     * A DeliverySchedule value. doNotify starts it at IMMEDIATE and changes it to SENT only once
     * the mail went out.
     */
    private int email;

    Notification() {
    }

    public Notification(NotificationEventBase event, FecruUser user, int email) {
        this.noteStore = event;
        this.user = user;
        this.email = email;
    }

    public Integer getId() {
        return id;
    }

    public NotificationEventBase getEvent() {
        return noteStore;
    }

    public FecruUser getUser() {
        return user;
    }

    public int getEmail() {
        return email;
    }

    public void setEmail(int email) {
        this.email = email;
    }
}
