// Stand-in for the embedded Crowd library (the maker's sign-in service): a user to be added, copied from another.
package com.atlassian.crowd.model.user;

public class UserTemplate implements User {
    private final String name;
    private final String displayName;
    private final String emailAddress;

    public UserTemplate(com.atlassian.crowd.embedded.api.User user) {
        name = user.getName();
        displayName = user.getDisplayName();
        emailAddress = user.getEmailAddress();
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

    /**
     * Here every copy is active and in directory 1, whatever the source user; Crowd's UserTemplate
     * copies both from the user.
     */
    public boolean isActive() {
        return true;
    }

    public long getDirectoryId() {
        return 1;
    }
}
