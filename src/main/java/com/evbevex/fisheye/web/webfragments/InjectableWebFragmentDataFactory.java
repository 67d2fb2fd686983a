/*
 * Extends WebFragmentDataFactory with lookups keyed by the current request and a location. Each
 * variant adds the context of one kind of page: repository path, changeset, revision, project,
 * review, review comment, review item or participant. Item and section methods return data
 * objects, while panel methods return strings and also take the response. The map methods apply a
 * caller's function to each web panel descriptor.
 */
package com.evbevex.fisheye.web.webfragments;

import com.atlassian.plugin.web.descriptors.WebPanelModuleDescriptor;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The web fragments of a page's locations for the user of the request: system.admin fragments only for those
 * who may reach all admin pages.
 */
public interface InjectableWebFragmentDataFactory extends WebFragmentDataFactory {
    /**
     * The plain variant, with no page context beyond the request.
     */
    List<WebItemData> getWebItems(HttpServletRequest request, String location);

    List<WebItemData> getWebItemsForRepo(HttpServletRequest request, String location, String path);

    /**
     * Adds repoPath and csid as context.
     */
    List<WebItemData> getWebItemsForChangeset(HttpServletRequest request, String location, String repoPath, String csid);

    List<WebItemData> getWebItemsForRevision(HttpServletRequest request, String location, String repo, String csid, String filepath, String rev);

    List<WebItemData> getWebItemsForProject(HttpServletRequest request, String location, String projectKey);

    List<WebItemData> getWebItemsForReview(HttpServletRequest request, String location, String reviewPermId);

    List<WebItemData> getWebItemsForReviewComment(HttpServletRequest request, String location, String reviewPermId, String commentPermId);

    /**
     * Panels for a review comment, keyed by reviewPermId and commentPermId; like every panel
     * method, it also takes the response.
     */
    List<String> getWebPanelsForReviewComment(HttpServletRequest request, HttpServletResponse response, String location, String reviewPermId, String commentPermId);

    List<WebItemData> getWebItemsForReviewItemComment(HttpServletRequest request, String location, String reviewPermId, String itemPermId, String commentPermId);

    List<WebItemData> getWebItemsForReviewItem(HttpServletRequest request, String location, String reviewPermId, String itemPermaId);

    List<WebItemData> getWebItemsForReviewParticipant(HttpServletRequest request, String location, String reviewPermId, String participantName);

    /**
     * Panel counterparts of the item lookups exist only for the plain case, repository, changeset,
     * review and review comment.
     */
    List<String> getWebPanels(HttpServletRequest request, HttpServletResponse response, String location);

    List<String> getWebPanelsForRepo(HttpServletRequest request, HttpServletResponse response, String location, String path);

    List<String> getWebPanelsForChangeset(HttpServletRequest request, HttpServletResponse response, String location, String repoPath, String csid);

    List<String> getWebPanelsForReview(HttpServletRequest request, HttpServletResponse response, String location, String reviewKey);

    <T> List<T> mapWebPanelDescriptorsForRepo(HttpServletRequest request, String path, String location, ContextFunction<WebPanelModuleDescriptor, T> f);

    <T> List<T> mapWebPanelDescriptors(HttpServletRequest request, String location, ContextFunction<WebPanelModuleDescriptor, T> f);

    List<WebSectionData> getWebSectionsForRepo(HttpServletRequest request, String location, String path);

    List<WebSectionData> getWebSections(HttpServletRequest request, String location);

    /**
     * includeItems chooses whether the sections come with their items; the two-argument form
     * leaves that choice to the implementation.
     */
    List<WebSectionData> getWebSections(HttpServletRequest request, String location, boolean includeItems);
}
