package com.atlassian.fecru.user;

/**
 * Published when users were added or removed, or the authenticator changed.
 */
public class UserListChangedEvent {
    private final Object source;

    /**
     * The source is whichever object published the event; it is not checked.
     */
    public UserListChangedEvent(Object source) {
        this.source = source;
    }

    public Object getSource() {
        return source;
    }
}
