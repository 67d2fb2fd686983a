package com.evbevex.fisheye.web;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The browser's preferences, kept in the "fe-prefs" cookie for a year.
 */
public class PreferenceManager {
    static final String COOKIE_NAME = "fe-prefs";
    /**
     * One year in seconds: 365 * 24 * 60 * 60 = 31,536,000.
     */
    private static final int COOKIE_AGE = 365 * 24 * 60 * 60;

    /** The preferences of the request, kept on it once read. */
    public static CookiePreferences getPreferences(HttpServletRequest req) {
        // The attribute shares the cookie's name. Later calls on the same request return the same
        // object.
        CookiePreferences preferences = (CookiePreferences) req.getAttribute(COOKIE_NAME);
        if (preferences == null) {
            preferences = new CookiePreferences();
            req.setAttribute(COOKIE_NAME, preferences);
        }
        return preferences;
    }

    /** Sends the request's preferences cookie back with a fresh expiry. */
    public static void touchCookie(HttpServletRequest req, HttpServletResponse resp) {
        Cookie[] cookies = req.getCookies();
        // getCookies returns null when the request carries no cookies.
        for (Cookie cookie : cookies == null ? new Cookie[0] : cookies) {
            if (COOKIE_NAME.equals(cookie.getName())) {
                Cookie touched = new Cookie(COOKIE_NAME, cookie.getValue());
                touched.setMaxAge(COOKIE_AGE);
                // At the root context the path is empty, so "/" is used to cover the whole site.
                touched.setPath(req.getContextPath().isEmpty() ? "/" : req.getContextPath());
                resp.addCookie(touched);
            }
        }
    }
}
