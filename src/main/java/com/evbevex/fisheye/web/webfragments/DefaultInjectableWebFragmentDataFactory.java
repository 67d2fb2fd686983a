/*
 * Builds display data for pluggable UI fragments (web items, web panels and web sections)
 * registered at a named location. Each public method asks the helper factory for a helper scoped
 * to the request, and optionally to a repository, changeset, revision, project, review, review
 * item, participant or comment. A private worker then puts that helper into a fresh context map
 * under "helper" and asks the web interface manager for the displayable descriptors at the
 * location. Item and panel descriptors whose section or location starts with the system admin
 * prefix are dropped unless the current user may access all admin pages or the descriptor opts
 * out. Items become WebItemData, panels become rendered HTML or caller-mapped values, and sections
 * become WebSectionData that can carry their own items.
 */
package com.evbevex.fisheye.web.webfragments;

import com.atlassian.fisheye.plugin.web.helpers.DefaultHelper;
import com.atlassian.fisheye.plugin.web.helpers.DefaultHelperFactory;
import com.atlassian.fisheye.user.permissions.CurrentUserPermissionManager;
import com.atlassian.plugin.spring.AvailableToPlugins;
import com.atlassian.plugin.web.WebInterfaceManager;
import com.atlassian.plugin.web.descriptors.WebFragmentModuleDescriptor;
import com.atlassian.plugin.web.descriptors.WebItemModuleDescriptor;
import com.atlassian.plugin.web.descriptors.WebPanelModuleDescriptor;
import com.atlassian.plugin.web.descriptors.WebSectionModuleDescriptor;
import com.atlassian.plugin.web.model.WebPanel;
import com.evbevex.fisheye.logging.Logs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Default implementation of {@link InjectableWebFragmentDataFactory}.
 */
@Component("injectableWebFragmentDataFactory")
@AvailableToPlugins
public class DefaultInjectableWebFragmentDataFactory implements InjectableWebFragmentDataFactory {
    /**
     * Compared with startsWith against an item's section or a panel's location, so
     * "system.admin/users" counts as admin-only just as "system.admin" itself does.
     */
    private static final String SYSTEM_ADMIN_SECTION_PREFIX = "system.admin";

    private final WebInterfaceManager webInterfaceManager;
    private final DefaultHelperFactory helperFactory;
    /**
     * Consulted only when a filter predicate is built, never per descriptor.
     */
    private final CurrentUserPermissionManager currentUserPermissionsManager;

    /**
     * Spring supplies all three collaborators, and they are kept unchanged for the bean's
     * lifetime.
     */
    @Autowired
    public DefaultInjectableWebFragmentDataFactory(WebInterfaceManager webInterfaceManager, DefaultHelperFactory helperFactory, CurrentUserPermissionManager currentUserPermissionsManager) {
        this.webInterfaceManager = webInterfaceManager;
        this.helperFactory = helperFactory;
        this.currentUserPermissionsManager = currentUserPermissionsManager;

    }

    @Override
    public List<WebItemData> getWebItems(HttpServletRequest request, String location) {
        // A helper built from the request alone gives the plainest context, with no repository or
        // review scope.
        return getWebItems(request, location, getHelperFactory().forRequest(request));
    }

    @Override
    public List<WebItemData> getWebItemsForRepo(HttpServletRequest request, String location, String path) {
        // A null or empty path short-circuits to an empty list, so neither the helper factory nor
        // the web interface manager is called.
        return StringUtils.isNotEmpty(path) ? getWebItems(request, location, getHelperFactory().forRepo(request, path)) : Collections.emptyList();
    }

    @Override
    public List<WebItemData> getWebItemsForChangeset(HttpServletRequest request, String location, String repoPath, String csid) {
        return getWebItems(request, location, getHelperFactory().forChangeset(request, repoPath, csid));
    }

    @Override
    public List<WebItemData> getWebItemsForRevision(HttpServletRequest request, String location, String repo, String csid, String filepath, String rev) {
        return getWebItems(request, location, getHelperFactory().forRevision(request, repo, csid, filepath, rev));
    }

    @Override
    public List<WebItemData> getWebItemsForProject(HttpServletRequest request, String location, String projectKey) {
        return getWebItems(request, location, getHelperFactory().forProject(request, projectKey));
    }

    @Override
    public List<WebItemData> getWebItemsForReview(HttpServletRequest request, String location, String reviewPermId) {
        return getWebItems(request, location, getHelperFactory().forReview(request, reviewPermId));
    }

    @Override
    public List<WebItemData> getWebItemsForReviewComment(HttpServletRequest request, String location, String reviewPermId, String commentPermId) {
        return getWebItems(request, location, getHelperFactory().forReviewComment(request, reviewPermId, commentPermId));
    }

    @Override
    public List<String> getWebPanelsForReviewComment(HttpServletRequest request, HttpServletResponse response, String location, String reviewPermId, String commentPermId) {
        // Uses the same comment-scoped helper as the matching item lookup, so panels and items at
        // one comment see the same context.
        return getWebPanels(request, response, location, getHelperFactory().forReviewComment(request, reviewPermId, commentPermId));
    }

    @Override
    public List<WebItemData> getWebItemsForReviewItemComment(HttpServletRequest request, String location, String reviewPermId, String itemPermId, String commentPermId) {
        return getWebItems(request, location, getHelperFactory().forReviewItemComment(request, reviewPermId, itemPermId, commentPermId));
    }

    @Override
    public List<WebItemData> getWebItemsForReviewItem(HttpServletRequest request, String location, String reviewPermId, String itemPermaId) {
        return getWebItems(request, location, getHelperFactory().forReviewItem(request, reviewPermId, itemPermaId));
    }

    @Override
    public List<WebItemData> getWebItemsForReviewParticipant(HttpServletRequest request, String location, String reviewPermId, String participantName) {
        return getWebItems(request, location, getHelperFactory().forReviewParticipant(request, reviewPermId, participantName));
    }

    /**
     * The one context map is used both by the manager's displayability check and by every label
     * and URL render, so conditions and templates see the same helper.
     */
    private List<WebItemData> getWebItems(HttpServletRequest request, String location, DefaultHelper helper) {
        Map<String, Object> context = new HashMap<String, Object>();
        context.put("helper", helper);

        // Items are filtered by their section string. The link, tooltip and icon are optional: a
        // missing link, tooltip or icon gives null for its text, and a missing icon also gives
        // width and height of 0.
        return getWebInterfaceManager().getDisplayableItems(location, context)
                .stream()
                .filter(isAccessibleByUser(WebItemModuleDescriptor::getSection))
                .map(wimd -> new WebItemData(
                        wimd.getLink() == null ? null : wimd.getLink().getDisplayableUrl(request, context),
                        wimd.getCompleteKey(),
                        wimd.getWebLabel().getDisplayableLabel(request, context),
                        wimd.getTooltip() == null ? null : wimd.getTooltip().getDisplayableLabel(request, context),
                        wimd.getIcon() == null ? null : wimd.getIcon().getUrl().getDisplayableUrl(request, context),
                        wimd.getIcon() == null ? 0 : wimd.getIcon().getWidth(),
                        wimd.getIcon() == null ? 0 : wimd.getIcon().getHeight(),
                        wimd.getStyleClass(),
                        wimd.getParams()
                )).collect(Collectors.toList());
    }

    @Override
    public List<String> getWebPanels(HttpServletRequest request, HttpServletResponse response, String location) {
        return getWebPanels(request, response, location, getHelperFactory().forRequest(request));
    }

    @Override
    public List<String> getWebPanelsForRepo(HttpServletRequest request, HttpServletResponse response, String location, String path) {
        // As with items, a null or empty path yields an empty list and renders nothing.
        return StringUtils.isNotEmpty(path) ?
                getWebPanels(request, response, location, getHelperFactory().forRepo(request, path)) :
                Collections.emptyList();
    }

    @Override
    public List<String> getWebPanelsForChangeset(HttpServletRequest request, HttpServletResponse response, String location, String repoPath, String csid) {
        return getWebPanels(request, response, location, getHelperFactory().forChangeset(request, repoPath, csid));
    }

    @Override
    public List<String> getWebPanelsForReview(HttpServletRequest request, HttpServletResponse response, String location, String reviewKey) {
        return getWebPanels(request, response, location, getHelperFactory().forReview(request, reviewKey));
    }

    /**
     * Unlike items, panels also get the request and response in the context, so a panel's template
     * can read or write them while rendering.
     */
    private List<String> getWebPanels(HttpServletRequest request, HttpServletResponse response, String location, DefaultHelper helper) {
        Map<String, Object> context = new HashMap<>();
        context.put("helper", helper);
        context.put("request", request);
        context.put("response", response);

        // Each descriptor's module is cast to WebPanel and rendered in turn, in the manager's
        // order.
        return getAccessibleWebPanelDescriptors(location, context)
                .map(wpd -> (WebPanel) wpd.getModule())
                .map(wp -> {
                    // A panel that throws is logged at warn level and turned into null, which the
                    // following filter removes. For example, if the second of three panels fails,
                    // the result holds the HTML of the first and third.
                    try {
                        return wp.getHtml(context);
                    } catch (Exception t) {
                        Logs.APP_LOG.warn("Error getting html for web panel: " + wp + " at location: " + location, t);
                        return null;
                    }
                })
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    @Override
    public <T> List<T> mapWebPanelDescriptorsForRepo(HttpServletRequest request, String path, String location, WebFragmentDataFactory.ContextFunction<WebPanelModuleDescriptor, T> f) {
        return mapWebPanelDescriptorsWithHelper(request, location, f, getHelperFactory().forRepo(request, path));
    }

    @Override
    public <T> List<T> mapWebPanelDescriptors(HttpServletRequest request, String location, ContextFunction<WebPanelModuleDescriptor, T> f) {
        return mapWebPanelDescriptorsWithHelper(request, location, f, getHelperFactory().forRequest(request));
    }

    /**
     * The context carries the helper and request but no response, since no HTML is rendered here;
     * the caller's function decides what each descriptor becomes.
     */
    private <T> List<T> mapWebPanelDescriptorsWithHelper(HttpServletRequest request, String location, ContextFunction<WebPanelModuleDescriptor, T> f, DefaultHelper helper) {
        Map<String, Object> context = new HashMap<>();
        context.put("helper", helper);
        context.put("request", request);

        return getAccessibleWebPanelDescriptors(location, context)
                .map(wp -> {
                    // A failure is logged at error level and replaced by f.error's value for that
                    // descriptor. The output therefore keeps one entry per accessible descriptor,
                    // in order, whether or not f succeeded.
                    try {
                        return f.apply(wp, context);
                    } catch (Exception t) {
                        Logs.APP_LOG.error("Error mapping web panel: " + wp + " at location: " + location, t);
                        return f.error(wp, t);
                    }
                })
                .collect(Collectors.toList());
    }

    /**
     * Panels are filtered by their own location string, while items use their section.
     */
    private Stream<WebPanelModuleDescriptor> getAccessibleWebPanelDescriptors(String location, Map<String, Object> context) {
        return getWebInterfaceManager()
                .getDisplayableWebPanelDescriptors(location, context)
                .stream()
                .filter(isAccessibleByUser(WebPanelModuleDescriptor::getLocation));
    }

    @Override
    public List<WebSectionData> getWebSectionsForRepo(HttpServletRequest request, String location, String path) {
        // Items are never included here, whatever the location holds.
        return getWebSections(request, location, getHelperFactory().forRepo(request, path), false);
    }

    @Override
    public List<WebSectionData> getWebSections(HttpServletRequest request, String location) {
        return getWebSections(request, location, false);
    }

    @Override
    public List<WebSectionData> getWebSections(HttpServletRequest request, String location, boolean includeItems) {
        return getWebSections(request, location, getHelperFactory().forRequest(request), includeItems);
    }

    /**
     * Sections are listed in the manager's order. With includeItems, each section's items are
     * looked up at the location joined with "/" and the section name: for location "admin" and
     * section "repos" that is "admin/repos". Those items come through the public overload, so they
     * get a new request-level helper rather than the one passed in.
     */
    private List<WebSectionData> getWebSections(HttpServletRequest request, String location, DefaultHelper helper, boolean includeItems) {
        List<WebSectionData> sections = new ArrayList<>();
        Map<String, Object> context = new HashMap<String, Object>();
        context.put("helper", helper);
        for (WebSectionModuleDescriptor wsmd : getWebInterfaceManager().getDisplayableSections(location, context)) {
            sections.add(new WebSectionData(
                    wsmd.getName(),
                    wsmd.getCompleteKey(),
                    wsmd.getLocation(),
                    wsmd.getWebLabel().getDisplayableLabel(request, context),
                    includeItems ? getWebItems(request, location + "/" + wsmd.getName()) : Collections.emptyList()
            ));
        }
        // Returns a new mutable list, which is empty when no section is displayable.
        return sections;
    }

    private WebInterfaceManager getWebInterfaceManager() {
        return webInterfaceManager;
    }

    private DefaultHelperFactory getHelperFactory() {
        return helperFactory;
    }

    /**
     * The permission is read once, when the predicate is built, so one list lookup makes one
     * permission call however many descriptors it checks. The locationProvider chooses which
     * string of the descriptor is tested against the prefix.
     */
    private <T extends WebFragmentModuleDescriptor> Predicate<T> isAccessibleByUser(final Function<T, String> locationProvider) {
        final boolean canAccessAllAdminPages = currentUserPermissionsManager.canAccessAllAdminPages();

        // A descriptor passes if the user can access all admin pages, or its location lacks the
        // prefix, or its "skipDefaultAdminCheck" param parses as true. Boolean.parseBoolean
        // ignores case and treats a missing param as false. So for a user without admin rights, a
        // section "system.admin/x" with no param is dropped, and the same section with the param
        // set to "TRUE" is kept.
        return md -> canAccessAllAdminPages ||
                !locationProvider.apply(md).startsWith(DefaultInjectableWebFragmentDataFactory.SYSTEM_ADMIN_SECTION_PREFIX) ||
                Boolean.parseBoolean((String) md.getParams().get("skipDefaultAdminCheck"));
    }
}
