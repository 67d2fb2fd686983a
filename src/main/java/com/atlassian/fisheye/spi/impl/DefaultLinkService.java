/*
 * Builds absolute URLs by appending a fixed page path to a base. The base is the current request's
 * base URL when a request is given, otherwise the configured site URL. User names, committers and
 * branches are URI-encoded, while repository names, review ids and changeset ids are appended as
 * given.
 */
package com.atlassian.fisheye.spi.impl;

import com.atlassian.fisheye.spi.services.LinkService;
import com.evbevex.fisheye.config.RootConfig;
import com.evbevex.fisheye.web.ServletUtils;
import com.evbevex.fisheye.web.util.FishEyeURLEncoder;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;

/**
 * Absolute links to this instance's pages: from the request's base URL, else the site URL.
 */
public class DefaultLinkService implements LinkService {
    private final RootConfig rootConfig;

    public DefaultLinkService(RootConfig rootConfig) {
        this.rootConfig = rootConfig;
    }

    private String base(HttpServletRequest request) {
        // A null request falls back to the site URL, so links can be built outside any request.
        return request != null ? ServletUtils.getBaseUrl(request) : rootConfig.getSiteURL();
    }

    public String getCommiterAbsLink(HttpServletRequest request, String repositoryName, String committer) {
        return base(request) + "/committer/" + repositoryName + "/" + FishEyeURLEncoder.uriEncode(committer);
    }

    public String getUserAbsLink(HttpServletRequest request, String userName) {
        return base(request) + "/user/" + FishEyeURLEncoder.uriEncode(userName);
    }

    public String getAvatarAbsImgLink(HttpServletRequest request, String userName, int size, boolean secure) {
        // The size becomes the s query parameter, e.g. size 48 gives ?s=48 after the encoded user
        // name.
        return base(request) + "/avatar/" + FishEyeURLEncoder.uriEncode(userName) + "?s=" + size;
    }

    public String getReviewAbsLink(HttpServletRequest request, String permaId) {
        return base(request) + "/cru/" + permaId;
    }

    public String getChangesetAbsLink(HttpServletRequest request, String repositoryName, String csid) {
        return base(request) + "/changelog/" + repositoryName + "?cs=" + csid;
    }

    public String getChangelogAbsLink(HttpServletRequest request, String repositoryName, String branch) {
        // A null or empty branch leaves out the query, giving base + "/changelog/" +
        // repositoryName. Otherwise ?wb= carries the encoded branch.
        return base(request) + "/changelog/" + repositoryName + (StringUtils.isEmpty(branch) ? "" : "?wb=" + FishEyeURLEncoder.uriEncode(branch));
    }

    public String getStaticPathAbsLink(HttpServletRequest request) {
        return base(request) + "/static";
    }
}
