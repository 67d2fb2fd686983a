/*
 * Builds the helper handed to a page's web fragments. Each method pairs the request with an
 * immutable map of the page's identifiers under fixed keys. Guava's ImmutableMap.of rejects null
 * values, so any null identifier throws NullPointerException and no helper is built.
 */
package com.atlassian.fisheye.plugin.web.helpers;

import com.google.common.collect.ImmutableMap;

import javax.servlet.http.HttpServletRequest;

/**
 * Makes the helper of the web fragments of a page.
 */
public class DefaultHelperFactory {
    public DefaultHelper forRequest(HttpServletRequest request) {
        // A page with no objects of its own gets an empty map, so fragments find the request
        // alone.
        return new DefaultHelper(request, ImmutableMap.of());
    }

    public DefaultHelper forRepo(HttpServletRequest request, String path) {
        // Stores the repository under "path", as forChangeset does, while forRevision uses
        // "repository".
        return new DefaultHelper(request, ImmutableMap.of("path", path));
    }

    public DefaultHelper forChangeset(HttpServletRequest request, String repoPath, String csid) {
        return new DefaultHelper(request, ImmutableMap.of("path", repoPath, "csid", csid));
    }

    public DefaultHelper forRevision(HttpServletRequest request, String repo, String csid, String filepath, String rev) {
        // The map keeps its entries in argument order: repository, csid, filepath, revision.
        return new DefaultHelper(request, ImmutableMap.of("repository", repo, "csid", csid, "filepath", filepath, "revision", rev));
    }

    public DefaultHelper forProject(HttpServletRequest request, String projectKey) {
        return new DefaultHelper(request, ImmutableMap.of("project", projectKey));
    }

    public DefaultHelper forReview(HttpServletRequest request, String reviewPermId) {
        return new DefaultHelper(request, ImmutableMap.of("review", reviewPermId));
    }

    public DefaultHelper forReviewComment(HttpServletRequest request, String reviewPermId, String commentPermId) {
        return new DefaultHelper(request, ImmutableMap.of("review", reviewPermId, "comment", commentPermId));
    }

    public DefaultHelper forReviewItemComment(HttpServletRequest request, String reviewPermId, String itemPermId, String commentPermId) {
        // A comment on a review item carries three keys. A comment on the review itself, built by
        // forReviewComment, has no "item".
        return new DefaultHelper(request, ImmutableMap.of("review", reviewPermId, "item", itemPermId, "comment", commentPermId));
    }

    /**
     * The item id is stored under "item", the same key that forReviewItemComment uses.
     */
    public DefaultHelper forReviewItem(HttpServletRequest request, String reviewPermId, String itemPermaId) {
        return new DefaultHelper(request, ImmutableMap.of("review", reviewPermId, "item", itemPermaId));
    }

    public DefaultHelper forReviewParticipant(HttpServletRequest request, String reviewPermId, String participantName) {
        return new DefaultHelper(request, ImmutableMap.of("review", reviewPermId, "participant", participantName));
    }
}
