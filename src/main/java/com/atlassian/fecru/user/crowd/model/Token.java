package com.atlassian.fecru.user.crowd.model;

/**
 * A sign-in session token.
 */
public class Token {
    private Long id;

    public Long getId() {
        return id;
    }
}
