// Stand-in for the embedded Crowd library (the maker's sign-in service): the kinds of user directory.
package com.atlassian.crowd.embedded.api;

public enum DirectoryType {
    INTERNAL, CROWD
}
