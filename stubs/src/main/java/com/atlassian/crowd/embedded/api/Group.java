// Stand-in for the embedded Crowd library (the maker's sign-in service): a group of users.
package com.atlassian.crowd.embedded.api;

public interface Group {
    String getName();
}
