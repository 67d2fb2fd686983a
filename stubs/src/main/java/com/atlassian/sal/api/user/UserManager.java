// Stand-in for the maker's shared library (SAL): who is logged in, as plugins ask it; the program implements it.
package com.atlassian.sal.api.user;

import javax.servlet.http.HttpServletRequest;

public interface UserManager {
    /** The user name logged in on the request, or null. */
    String getRemoteUsername(HttpServletRequest request);
}
