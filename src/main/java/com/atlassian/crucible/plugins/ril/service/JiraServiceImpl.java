/*
 * Sends JSON REST calls to Jira over an application link and turns each HTTP response into a
 * JiraRestResponse. doRestCallViaApplink builds an authenticated request with JSON headers and a
 * 30-second socket timeout, then runs it through the nested JiraResponseHandler. It turns a
 * credentials-flagged result into CredentialsRequiredException and passes 404 results to
 * validateJiraNotBelowFiveZero, which asks serverInfo for the build number. Timeouts and other
 * ResponseExceptions come back as error responses, while CredentialsRequiredException is logged
 * and rethrown.
 */
package com.atlassian.crucible.plugins.ril.service;

import com.atlassian.applinks.api.ApplicationLink;
import com.atlassian.applinks.api.ApplicationLinkRequest;
import com.atlassian.applinks.api.ApplicationLinkRequestFactory;
import com.atlassian.applinks.api.ApplicationLinkResponseHandler;
import com.atlassian.applinks.api.CredentialsRequiredException;
import com.atlassian.sal.api.net.Request;
import com.atlassian.sal.api.net.Response;
import com.atlassian.sal.api.net.ResponseException;
import com.atlassian.sal.api.net.ResponseTimeoutException;
import com.atlassian.sal.api.net.ReturningResponseHandler;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

public class JiraServiceImpl implements JiraService {

    private static final Logger log = Logger.getLogger(JiraServiceImpl.class);
    /**
     * Build-number threshold: a 404 from a server whose serverInfo reports a lower buildNumber is
     * reported as an old-version error instead of the plain 404.
     */
    private static final int JIRA_50_BUILDNUMBER = 713;
    /**
     * Static inner handler class of Jira responses.  Used by Applink requests and normal more traditional HTTP Requests.
     */
    static class JiraResponseHandler implements ReturningResponseHandler<Response, JiraRestResponse>,
            ApplicationLinkResponseHandler<JiraRestResponse> {
        @Override
        public JiraRestResponse handle(final Response response) {
            return handle(response, false);
        }

        /**
         * Applinks calls this when the remote end wants authentication; the response is built the
         * same way but flagged, so doRestCallViaApplink can throw.
         */
        @Override
        public JiraRestResponse credentialsRequired(final Response response) throws ResponseException {
            return handle(response, true);
        }

        /**
         * Failures try a JSON Errors entity first, then the raw body text, then the status code
         * alone. Successes keep the body and parse it as a JSON object. Example: a 500 with an
         * HTML body fails entity parsing, stores the body, and adds "Request to Jira failed.
         * Returned with 500. Response: ...".
         */
        private JiraRestResponse handle(final Response response, final boolean credentialsRequired) {
            final JiraRestResponse.JiraRestResponseBuilder respBuilder = new JiraRestResponse.JiraRestResponseBuilder(response.getStatusCode(),
                    response.getStatusText());
            if (!response.isSuccessful()) {
                try { // try to get it from entity. (JSON Entity)
                    // Throws when the body is not an Errors document, which sends control to the
                    // string fallback below.
                    Errors bodyErrors = response.getEntity(Errors.class);
                    respBuilder.errors(bodyErrors);
                } catch (final Exception entityException) { // otherwise assume its HTML or something else and try to extract string from body.
                    try {
                        final String responseString = response.getResponseBodyAsString();
                        // A blank failure body adds no error message here, so the result carries
                        // only the status code and text.
                        if (StringUtils.isNotBlank(responseString)) {
                            respBuilder.body(responseString);
                            respBuilder.addError("Request to Jira failed. Returned with " + response.getStatusCode() + ". Response: " + responseString);
                        }
                    } catch (final Exception bodyException) {
                        // if can't deal properly with it, then just provide the response status.
                        respBuilder.addError("Request to Jira failed. Returned with " + response.getStatusCode());
                    }
                }
            } else {
                // store the response body
                try {
                    final String responseString = response.getResponseBodyAsString();
                    // Stored even when it is not JSON so that the debug log in
                    // doRestCallViaApplink can show it.
                    respBuilder.body(responseString);
                    if (StringUtils.isNotBlank(responseString)) {
                        try {
                            // Any body that is not a JSON object, such as a top-level array, is
                            // recorded as a parse error even though the status was successful.
                            final JSONObject jsonObject = new JSONObject(responseString);
                            respBuilder.entity(jsonObject);
                        } catch (final JSONException e) {
                            respBuilder.addError("Failed to parse response: " + e.getMessage());
                        }
                    }
                } catch (final Exception e) {
                    // A read failure on a successful response is only logged, leaving the response
                    // with neither body nor entity.
                    log.debug("Failed to extract body of Jira's response", e);
                }
            }
            // Set on every path so the caller can tell the credentials callback apart from normal
            // handling.
            respBuilder.credentialsRequired(credentialsRequired);
            return respBuilder.build();
        }
    }

    @Nonnull
    @Override
    public JiraRestResponse doRestCallViaApplink(@Nonnull final ApplicationLink applicationLink, @Nonnull final String requestUrl,
                                                 @Nonnull final Request.MethodType methodType, @Nullable final JSONObject data)
            throws CredentialsRequiredException {
        final ApplicationLinkRequestFactory requestFactory = applicationLink.createAuthenticatedRequestFactory();
        // send request to serverBaseUrl + path
        try {
            if (log.isDebugEnabled()) {
                log.debug("Executing Jira request. " + methodType + " " + applicationLink.getDisplayUrl() + "/" + requestUrl);
            }
            final ApplicationLinkRequest request = requestFactory.createRequest(methodType, requestUrl);
            request.setHeader("Content-Type", "application/json").setHeader("Content-Encoding", "UTF-8");
            // A GET never carries a body, so any data passed with it is dropped.
            if (methodType != Request.MethodType.GET && data != null) { // get not allowed to have a body on the request... so ignore if it does
                request.setRequestBody(data.toString(), "application/json");
            }
            // 30 seconds becomes 30000 ms, which fits easily in the int the setter takes.
            request.setSoTimeout((int) TimeUnit.SECONDS.toMillis(30));

            JiraRestResponse response = request.execute(new JiraResponseHandler());
            if (response.credentialsRequired) {
                // Thrown here so that the catch below logs the server and URL before rethrowing it
                // to the caller.
                throw new CredentialsRequiredException(requestFactory, response.statusMessage);
            }

            // Runs after the credentials check, so an unauthenticated call never triggers the
            // extra version request.
            response = validateJiraNotBelowFiveZero(response, applicationLink, requestFactory);

            // Errors are logged but the response is still returned; callers must inspect hasErrors
            // themselves.
            if (response.hasErrors()) {
                log.warn("Failed to execute application link request. Server: " + applicationLink.getDisplayUrl() + " Method: " + methodType + " Url: " + requestUrl
                        + "\nResponse: " + response.statusCode + " " + response.statusMessage
                        + "\nErrors: " + response.errors.toString());
                if (log.isDebugEnabled() && StringUtils.isNotBlank(response.body)) {
                    log.debug("Response body: " + response.body);
                }
            }
            return response;
        } catch (final ResponseTimeoutException e) {
            log.warn("Request to Jira timed out. Server: " + applicationLink.getDisplayUrl() + " Method: " + methodType + " Url: " + requestUrl);
            log.warn(e.getMessage(), e);
            return new JiraRestResponse("Request to Jira timed out: " + e.getMessage());
        } catch (final ResponseException e) {
            log.warn("Failed to execute Jira request. Server: " + applicationLink.getDisplayUrl() + " Method: " + methodType + " Url: " + requestUrl);
            log.warn(e.getMessage(), e);
            return new JiraRestResponse("Request to Jira failed: " + e.getMessage());
        } catch (final CredentialsRequiredException e) { // rethrow, but log the important bits.
            log.info("Authentication was required, but credentials were not available when doing applink call. Server: "
                    + applicationLink.getDisplayUrl() + " Method: " + methodType + " Url: " + requestUrl);
            throw e;
        }
    }

    /**
     * Issues a second GET only for a 404; any failure of that check returns the original response
     * unchanged.
     */
    private JiraRestResponse validateJiraNotBelowFiveZero(final JiraRestResponse originalResponse,
                                                          ApplicationLink applicationLink, ApplicationLinkRequestFactory requestFactory) {
        if (originalResponse.statusCode == 404) {
            log.debug("404 Received from " + applicationLink.getName() + ".  Checking the version.");
            try {
                final ApplicationLinkRequest request = requestFactory.createRequest(Request.MethodType.GET, "/rest/api/latest/serverInfo");
                request.setHeader("Content-Type", "application/json").setHeader("Content-Encoding", "UTF-8");
                request.setSoTimeout((int) TimeUnit.SECONDS.toMillis(30));
                JiraRestResponse response = request.executeAndReturn(new JiraResponseHandler());
                // Without a parsed JSON object there is no build number to compare, so the
                // original 404 stands.
                if(response.hasErrors() || response.entity == null){
                    log.debug("Checking of jira server version also generated some errors"+response.toString());
                    return originalResponse;
                }
                //have the entity.  Compare its build number against JIRA_50_BUILDNUMBER
                int buildNumber = response.entity.getInt("buildNumber");
                String version = response.entity.getString("version");
                // Example: buildNumber 800 keeps the original 404, while 700 falls below 713 and
                // yields the version markers.
                if(buildNumber>=JIRA_50_BUILDNUMBER){
                    log.debug("The Jira version is actually high enough to support create issue.  Perhaps it was an intermittent failure the first time...");
                    return originalResponse;
                }else{
                    // The new response keeps the original status code and message but drops its
                    // body and errors, carrying only the three key/value markers.
                    JiraRestResponse.JiraRestResponseBuilder responseBuilder =  new JiraRestResponse.JiraRestResponseBuilder(originalResponse.statusCode,
                            originalResponse.statusMessage); 
                    responseBuilder.addError("jira.version.old", "true");
                    responseBuilder.addError("jira.version.string", version);
                    responseBuilder.addError("jira.server.name", applicationLink.getName());
                    return responseBuilder.build();
                }
            } catch (Exception e) {
                // Any exception from the version check leaves the caller with the original 404
                // response.
                log.debug("Checking of jira server version also generated some errors"+e.getMessage());
                return originalResponse;
            }
        }else{
            return originalResponse;
        }
    }
}
