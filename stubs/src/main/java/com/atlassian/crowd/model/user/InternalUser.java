// Stand-in for the embedded Crowd library (the maker's sign-in service): a user of an internal directory, kept in
// cwd_user.
package com.atlassian.crowd.model.user;

import com.atlassian.crowd.embedded.impl.IdentifierUtils;

/**
 * Nothing here ever assigns id, so getId gives null; the library's users get a database id when
 * they are stored.
 */
public class InternalUser implements User {
    private Long id;
    private String name;
    private String lowerName;
    private long directoryId;
    private boolean active;
    private String displayName;
    private String emailAddress;
    private String credential;

    InternalUser() {
    }

    public InternalUser(com.atlassian.crowd.embedded.api.User user, long directoryId, String credential) {
        setName(user.getName());
        this.directoryId = directoryId;
        active = true;
        displayName = user.getDisplayName() == null ? user.getName() : user.getDisplayName();
        emailAddress = user.getEmailAddress();
        this.credential = credential;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
        lowerName = IdentifierUtils.toLowerCase(name);
    }

    public long getDirectoryId() {
        return directoryId;
    }

    public boolean isActive() {
        return active;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public void update(com.atlassian.crowd.embedded.api.User user) {
        displayName = user.getDisplayName();
        emailAddress = user.getEmailAddress();
    }

    public String getCredential() {
        return credential;
    }

    public void setCredential(String credential) {
        this.credential = credential;
    }
}
