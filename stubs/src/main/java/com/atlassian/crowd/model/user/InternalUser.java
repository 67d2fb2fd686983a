// Stands in for Crowd's InternalUser (embedded Crowd library): a user of an internal directory, kept in cwd_user.
package com.atlassian.crowd.model.user;

public class InternalUser {
    private Long id;
    private String name;
    private long directoryId;

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
