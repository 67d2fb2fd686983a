package com.atlassian.fisheye.web;

import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.web.util.FishEyeURLEncoder;

/**
 * The addresses of the program's pages; with no context path, full addresses from the site URL.
 */
public class NavBuilder {
    /** The page of a committer of a repository. */
    public static String committer(String contextPath, String repository, String committer) {
        return (contextPath == null ? AppConfig.getsConfig().getSiteURL() : contextPath) + "/committer/"
                + FishEyeURLEncoder.uriEncode(repository) + "/" + FishEyeURLEncoder.uriEncode(committer);
    }
}
