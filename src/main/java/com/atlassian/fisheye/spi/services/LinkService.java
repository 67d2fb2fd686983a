package com.atlassian.fisheye.spi.services;

import javax.servlet.http.HttpServletRequest;

/**
 * Absolute links to the pages of this instance (for mail); without a request they start with the site URL.
 */
public interface LinkService {
    String getCommiterAbsLink(HttpServletRequest request, String repositoryName, String committer);

    String getUserAbsLink(HttpServletRequest request, String userName);

    /**
     * size is passed into the link as the requested image size.
     */
    String getAvatarAbsImgLink(HttpServletRequest request, String userName, int size, boolean secure);

    String getChangesetAbsLink(HttpServletRequest request, String repositoryName, String csid);

    /**
     * A null or empty branch links the whole changelog.
     */
    String getChangelogAbsLink(HttpServletRequest request, String repositoryName, String branch);

    String getStaticPathAbsLink(HttpServletRequest request);

    /** The page of the review of that perma id (CR-1). */
    String getReviewAbsLink(HttpServletRequest request, String permaId);
}
