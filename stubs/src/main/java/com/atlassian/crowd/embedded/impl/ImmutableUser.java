// Stand-in for the embedded Crowd library (the maker's sign-in service): a user built by name, display name and email.
package com.atlassian.crowd.embedded.impl;

import com.atlassian.crowd.model.user.User;

/**
 * isActive is fixed at true and getDirectoryId at 1 here, whereas the library's user takes both
 * from its builder.
 */
public class ImmutableUser implements User {
    private final String name;
    private final String displayName;
    private final String emailAddress;

    private ImmutableUser(Builder builder) {
        name = builder.name;
        displayName = builder.displayName;
        emailAddress = builder.emailAddress;
    }

    public static Builder newUser() {
        return new Builder();
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public boolean isActive() {
        return true;
    }

    public long getDirectoryId() {
        return 1;
    }

    public static class Builder {
        private String name;
        private String displayName;
        private String emailAddress;

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder displayName(String displayName) {
            this.displayName = displayName;
            return this;
        }

        public Builder emailAddress(String emailAddress) {
            this.emailAddress = emailAddress;
            return this;
        }

        public User toUser() {
            return new ImmutableUser(this);
        }
    }
}
