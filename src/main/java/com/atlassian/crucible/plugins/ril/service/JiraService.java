/*
 * Declares one call that sends a request of the given method with JSON data to a URL through an
 * application link and returns a JiraRestResponse, throwing CredentialsRequiredException when the
 * link needs user credentials.
 */
package com.atlassian.crucible.plugins.ril.service;

import com.atlassian.applinks.api.ApplicationLink;
import com.atlassian.applinks.api.CredentialsRequiredException;
import com.atlassian.sal.api.net.Request;

import org.json.JSONObject;

/**
 * Calls JIRA's REST API through an application link.
 */
public interface JiraService {
    JiraRestResponse doRestCallViaApplink(ApplicationLink applicationLink, String requestUrl, Request.MethodType methodType,
            JSONObject data) throws CredentialsRequiredException;
}
