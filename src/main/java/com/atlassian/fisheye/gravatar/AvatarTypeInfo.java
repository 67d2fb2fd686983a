package com.atlassian.fisheye.gravatar;

import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.web.util.FishEyeURLEncoder;

import javax.servlet.http.HttpServletRequest;

/**
 * The addresses of users' pictures (48 pixels, "s=48"), served by this server; with no request, full addresses
 * from the site URL.
 */
public class AvatarTypeInfo {
    public static String getAvatarUrl(String username, HttpServletRequest request) {
        // The user name is URI-encoded, so a name with spaces or slashes stays one path segment.
        return base(request) + "/avatar/" + FishEyeURLEncoder.uriEncode(username) + "?s=48";
    }

    /** The picture of a user the server doesn't know. */
    public static String getFullUnknownAvatarUrl(HttpServletRequest request) {
        return base(request) + "/avatar/unknown?s=48";
    }

    private static String base(HttpServletRequest request) {
        // With no request, the address is absolute, from the site URL. With a request, it is
        // relative to the request's context path.
        return request == null ? AppConfig.getsConfig().getSiteURL() : request.getContextPath();
    }
}
