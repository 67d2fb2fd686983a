// Stand-in for the embedded Crowd library (the maker's sign-in service): a user of a directory.
package com.atlassian.crowd.embedded.api;

public interface User {
    String getName();

    String getDisplayName();

    String getEmailAddress();

    boolean isActive();

    long getDirectoryId();
}
