// Stand-in for the maker's application links library: requests made without the user's credentials.
package com.atlassian.applinks.api.auth;

public interface Anonymous {
}
