package com.evbevex.fisheye.web;

import com.google.common.base.Strings;

import javax.servlet.http.HttpServletRequest;

/**
 * Which revisions a view or watch covers ("wayback"); the default covers all of them, on no particular branch or
 * tag.
 */
public class WaybackSpec {
    /** The spec a path names, or null when it names none. */
    public static WaybackSpec fromPathInfo(FishEyePathInfo pathInfo) {
        return null;
    }

    /** The spec a request asks for, else the given one. */
    public static WaybackSpec fromRequest(HttpServletRequest request, WaybackSpec current) {
        return current;
    }

    /** The query string without the parameter. */
    public static String removeParamFromQueryString(String name, String queryString) {
        // Null or empty is returned as given.
        if (Strings.isNullOrEmpty(queryString)) {
            return queryString;
        }
        StringBuilder kept = new StringBuilder();
        for (String param : queryString.split("&")) {
            // Only the whole name matches: removing "wb" drops "wb" and "wb=2" but keeps "wbx=1".
            // So "a=1&wb=2&b" becomes "a=1&b".
            if (!param.equals(name) && !param.startsWith(name + "=")) {
                kept.append(kept.length() == 0 ? "" : "&").append(param);
            }
        }
        // When every parameter is removed the result is "", not null.
        return kept.toString();
    }

    public String removeWbFromQueryString(String queryString) {
        return removeParamFromQueryString("wb", queryString);
    }

    /** The part of a URL that names the spec; "" for the default. */
    public String getUrlCommand() {
        return "";
    }

    public String getBranchOrTag() {
        return null;
    }

    public String toString() {
        return "";
    }
}
