package com.atlassian.fisheye.web;

import com.evbevex.fisheye.AppConfig;

import javax.servlet.http.HttpServletRequest;

/**
 * Absolute links to the program's pages, on its site URL.
 */
public class NavBuilder {
    public static String changesetDiscussionAbs(HttpServletRequest request, String repository, String csid) {
        return AppConfig.getsConfig().getSiteURL() + "/changelog/" + repository + "?cs=" + csid;
    }

    public static String createReviewAbs(HttpServletRequest request, String repository, String csid) {
        return AppConfig.getsConfig().getSiteURL() + "/cru/create?repo=" + repository + "&csid=" + csid;
    }
}
