// Stand-in for the embedded Crowd library (the maker's sign-in service): a user of the directory's model.
package com.atlassian.crowd.model.user;

public interface User extends com.atlassian.crowd.embedded.api.User {
}
