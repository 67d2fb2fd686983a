package com.evbevex.fisheye.web.admin.interceptors;

/**
 * Pages that need a login: the session keeps, under SESSION_KEY, the page to return to once the user logged in.
 */
public class LoginInterceptor {
    /**
     * The class name prefix keeps this key apart from other session attributes.
     */
    public static final String SESSION_KEY = LoginInterceptor.class.getName() + ".RETURN_URL";
}
