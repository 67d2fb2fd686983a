/*
 * Marks that one user has read one review item. ReviewParticipant.isRead counts these rows for the
 * item and user, so a single row is enough for the item to count as read.
 */
package com.evbevex.crucible.model;

import com.atlassian.fecru.user.FecruUser;

/**
 * Records that a user has read a review item.
 */
public class FileReadStatus {
    private Integer id;
    private FileRevisionExtraInfo frx;
    private FecruUser user;

    FileReadStatus() {
    }

    public FileReadStatus(FileRevisionExtraInfo frx, FecruUser user) {
        this.frx = frx;
        this.user = user;
    }

    public Integer getId() {
        return id;
    }

    public FileRevisionExtraInfo getFrx() {
        return frx;
    }

    public FecruUser getUser() {
        return user;
    }
}
