package com.atlassian.fisheye.web;

import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.web.util.FishEyeURLEncoder;

import javax.servlet.http.HttpServletRequest;

/**
 * Links to the program's pages: absolute ones on its site URL; with no context path, full addresses too.
 */
public class NavBuilder {
    /**
     * repository and csid go in unencoded, unlike committer(); the request is not read.
     */
    public static String changesetDiscussionAbs(HttpServletRequest request, String repository, String csid) {
        return AppConfig.getsConfig().getSiteURL() + "/changelog/" + repository + "?cs=" + csid;
    }

    public static String createReviewAbs(HttpServletRequest request, String repository, String csid) {
        return AppConfig.getsConfig().getSiteURL() + "/cru/create?repo=" + repository + "&csid=" + csid;
    }

    /** The page of a committer of a repository. */
    public static String committer(String contextPath, String repository, String committer) {
        // A null context path gives an absolute link on the site URL; any other gives a link under
        // that path. Both names are URI-encoded.
        return (contextPath == null ? AppConfig.getsConfig().getSiteURL() : contextPath) + "/committer/"
                + FishEyeURLEncoder.uriEncode(repository) + "/" + FishEyeURLEncoder.uriEncode(committer);
    }
}
