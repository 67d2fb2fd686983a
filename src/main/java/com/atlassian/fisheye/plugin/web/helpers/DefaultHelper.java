package com.atlassian.fisheye.plugin.web.helpers;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * What a web fragment is shown for ("helper" in its context): the request and the repository path, changeset,
 * review, … of the page.
 */
public class DefaultHelper {
    private final HttpServletRequest request;
    /**
     * Stored as given. The factory always passes an ImmutableMap, so its maps cannot be changed.
     */
    private final Map<String, String> params;

    public DefaultHelper(HttpServletRequest request, Map<String, String> params) {
        this.request = request;
        this.params = params;
    }

    public HttpServletRequest getRequest() {
        return request;
    }

    /** The page's objects by name: path, repository, csid, filepath, revision, project, review, comment, item, participant. */
    public Map<String, String> getParams() {
        return params;
    }
}
