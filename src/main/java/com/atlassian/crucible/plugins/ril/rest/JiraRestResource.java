/*
 * Serves the JSON endpoints under /jira-rest that let the review pages work with Jira through
 * application links: listing Jira links, reading create metadata, transitions and issues, creating
 * issues for review comments, adding remote links back to comments, and summarising a review's
 * linked issues. Most endpoints follow one path: resolve the application link by id (404 if
 * absent), build a Jira REST URL from its RPC URL with the issue key URL-encoded, call
 * doRestCallViaApplink, then turn the JiraRestResponse into a 200 response. Jira-side errors and
 * credential prompts both come back as 200 bodies, so clients must inspect the body. Local
 * failures go through renderException as 500. Issues created here are recorded in commentIssueDao,
 * which getIssueSummary reads back.
 */
package com.atlassian.crucible.plugins.ril.rest;

import com.atlassian.applinks.api.ApplicationId;
import com.atlassian.applinks.api.ApplicationLink;
import com.atlassian.applinks.api.ApplicationLinkService;
import com.atlassian.applinks.api.CredentialsRequiredException;
import com.atlassian.applinks.api.EntityLink;
import com.atlassian.applinks.api.EntityLinkService;
import com.atlassian.applinks.api.TypeNotInstalledException;
import com.atlassian.applinks.api.application.jira.JiraApplicationType;
import com.atlassian.applinks.api.application.jira.JiraProjectEntityType;
import com.atlassian.applinks.host.spi.InternalHostApplication;
import com.atlassian.crucible.plugins.ril.model.CommentIssue;
import com.atlassian.crucible.plugins.ril.model.CommentIssueDao;
import com.atlassian.crucible.plugins.ril.model.JiraIssueSummary;
import com.atlassian.crucible.plugins.ril.service.CapturingRemoteExceptionHandler;
import com.atlassian.crucible.plugins.ril.service.Errors;
import com.atlassian.crucible.plugins.ril.service.JiraRestResponse;
import com.atlassian.crucible.plugins.ril.service.JiraService;
import com.atlassian.crucible.spi.PermId;
import com.atlassian.crucible.spi.data.CommentData;
import com.atlassian.crucible.spi.data.ReviewData;
import com.atlassian.crucible.spi.services.NotPermittedException;
import com.atlassian.crucible.spi.services.ReviewService;
import com.atlassian.fisheye.jira.JiraIssue;
import com.atlassian.fisheye.jira.JiraServer;
import com.atlassian.fisheye.jira.JiraServerService;
import com.atlassian.fisheye.jira.issue.JiraIssueService;
import com.atlassian.fisheye.jira.issue.RemoteExceptionHandler;
import com.atlassian.fisheye.spi.services.LinkService;
import com.atlassian.fisheye.spi.services.ServerInfoService;
import com.atlassian.sal.api.net.Request.MethodType;
import com.atlassian.sal.api.user.UserManager;
import com.evbevex.crucible.model.PermaIdKey;
import com.evbevex.crucible.model.Project;
import com.evbevex.crucible.model.managers.ProjectManager;
import com.evbevex.crucible.model.managers.ReviewManager;
import com.evbevex.fisheye.logging.Logs;
import com.google.common.base.Function;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;

import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.CacheControl;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Requests and responses default to JSON; the username endpoint overrides this with plain text.
 */
@Path ("/jira-rest")
@Consumes ({MediaType.APPLICATION_JSON})
@Produces ({MediaType.APPLICATION_JSON})
public class JiraRestResource {
    // Performs the HTTP calls to Jira through an application link and returns the parsed entity,
    // errors or raw body as a JiraRestResponse.
    private final JiraService service;
    private final ApplicationLinkService applicationLinkService;
    private final CommentIssueDao commentIssueDao;
    private final LinkService linkService;
    private final ServerInfoService serverInfoService;
    private final ReviewService reviewService;
    // Fetches issues by key and reports remote failures through a RemoteExceptionHandler callback
    // instead of throwing; used by the summary and linked-issue lookups.
    private final JiraIssueService jiraIssueService;
    private final UserManager userManager;
    private final InternalHostApplication hostApplication;
    private EntityLinkService entityLinkService;
    private ReviewManager reviewManager;
    private ProjectManager projectManager;
    // Injected by JAX-RS rather than the constructor; it is read only inside getIssueSummary's
    // credentials callback, to build the absolute review link used as the authorisation callback.
    @Context
    private HttpServletRequest servletRequest;
    private JiraServerService jiraServerService;


    // All collaborators arrive through constructor injection and are stored without null checks,
    // so a missing dependency only shows up when an endpoint first uses it.
    public JiraRestResource(JiraService jiraService, ApplicationLinkService applicationLinkService,
                            final CommentIssueDao commentIssueDao, LinkService linkService,
            final ServerInfoService serverInfoService,
            ReviewService reviewService,
            JiraIssueService jiraIssueService, UserManager userManager, InternalHostApplication hostApplication,
            EntityLinkService entityLinkService,
            ReviewManager reviewManager,
            ProjectManager projectManager,
            JiraServerService jiraServerService)
    {
        this.service = jiraService;
        this.applicationLinkService = applicationLinkService;
        this.commentIssueDao = commentIssueDao;
        this.linkService = linkService;
        this.serverInfoService = serverInfoService;
        this.reviewService = reviewService;
        this.jiraIssueService = jiraIssueService;
        this.userManager = userManager;
        this.hostApplication = hostApplication;
        this.entityLinkService = entityLinkService;
        this.reviewManager = reviewManager;
        this.projectManager = projectManager;
        this.jiraServerService = jiraServerService;
    }

    // Returns the review's first linked issue as {"issue": ...}, or a CredentialsRequired body
    // when Jira needs authorisation, or 500 for other remote or JSON failures. An empty 200 body
    // means the review has no linked issue, or the lookup returned null because the issue was not
    // found or not permitted.
    @GET
    @Path("linkedIssue/{reviewPermaId}")
    public Response findLinkedJiraIssue(@PathParam("reviewPermaId") PermId<ReviewData> reviewPermaId)
    {
        ReviewData review = reviewService.getReview(reviewPermaId);
        if (review == null) {
            return Response.status(Response.Status.NOT_FOUND).entity(reviewPermaId.toString() + " not found").build();
        }
        if (review.getLinkedIssues() != null && !review.getLinkedIssues().isEmpty()) {
            // Only the first key in the collection's iteration order is used; any further linked
            // issues are ignored by this endpoint.
            String linkedJiraIssueKey = review.getLinkedIssues().iterator().next();
            try {
                // A null result is not an error here; control falls through to the empty response
                // below.
                JSONObject jiraIssueEntity = getJiraIssueEntity(linkedJiraIssueKey);
                if (jiraIssueEntity != null) {
                    return ok(jiraIssueEntity.toString());
                }
            } catch (CapturingRemoteExceptionHandler.CredentialsRequiredExceptionWithJiraServer cre) {
                // Unlike the applink-based endpoints, the name shown to the user is the Jira
                // server's escaped name taken from the captured exception, since no application
                // link is resolved on this path.
                CredentialsRequired response =
                        new CredentialsRequired(cre.credentialsRequiredException.getAuthorisationURI().toString(),
                                cre.jiraServer.getEscapedName());
                return ok(response);
            } catch (CapturingRemoteExceptionHandler.ExceptionWithJiraServer e) {
                return renderException(e.exception);
            } catch (JSONException e) {
                return renderException(e);
            }
        }

        return ok("");
    }

    // Lists every Jira application link by id and name and, when a review key is given, adds the
    // first Jira project entity link of that review's project as a default. The entityLink part
    // stays null when the key is absent, does not parse, has no project key, names no known
    // project, or the project has no Jira entity link.
    @GET
    @Path("applinks")
    public Response applinks(@QueryParam ("reviewKey") String reviewKey)
    {
        Iterable<ApplicationLink> applicationLinks =
                applicationLinkService.getApplicationLinks(JiraApplicationType.class);

        EntityLinkResponse entityLinkResponse = null;
        if (reviewKey != null) {
            PermaIdKey reviewPermaId = reviewManager.parsePermaId(reviewKey);
            if (reviewPermaId != null && reviewPermaId.getProjKey() != null) {
                Project project = projectManager.getProjectByKey(reviewPermaId.getProjKey());
                if (project != null) {
                    Iterable<EntityLink> entityLinks = entityLinkService.getEntityLinks(project,
                             JiraProjectEntityType.class);
                    Iterator<EntityLink> iterator = entityLinks.iterator();
                    // Only the first entity link is taken, in whatever order the service returns
                    // them.
                    if (iterator.hasNext()) {
                        EntityLink entityLink = iterator.next();
                        // The application id is sent as its string form and the entity link key as
                        // the Jira project key, so the client can preselect both.
                        entityLinkResponse =
                            new EntityLinkResponse (entityLink.getApplicationLink().getId().get(),
                                entityLink.getKey());

                    }
                }
            }
        }
        return ok(new AppLinksRestResponse(applicationLinks, entityLinkResponse));
    }

    // Without a project and issue type, performGetMetadata requests the plain createmeta listing
    // with no field expansion.
    @GET
    @Path("metadata/{applicationLinkId}")
    public Response metadata(@PathParam("applicationLinkId") ApplicationId id,
            @QueryParam("reviewKey") String reviewKey, @QueryParam("commentId") Integer commentId)
    {
        return performGetMetadata(id, null, null, reviewKey, commentId);
    }

    // With a project and issue type, the createmeta request is narrowed to that pair and expanded
    // to include field definitions for building a create form.
    @GET
    @Path("metadata/{applicationLinkId}/{jiraProjectId}/{issueTypeId}")
    public Response metadata(@PathParam("applicationLinkId") ApplicationId id,
            @PathParam("jiraProjectId") String jiraProjectId, @PathParam("issueTypeId") String issueTypeId,
            @QueryParam("reviewKey") String reviewKey, @QueryParam("commentId") Integer commentId)
    {
        return performGetMetadata(id, jiraProjectId, issueTypeId, reviewKey, commentId);
    }

    // Asks Jira for the issue's available transitions with their fields expanded; the result
    // passes through returnJiraResponseOrError, so a known Jira server's display URL is added to
    // the entity.
    @GET
    @Path("transitions/{applicationLinkId}/{issueKey}")
    public Response transitions(@PathParam("applicationLinkId") ApplicationId id, @PathParam("issueKey") String issueKey)
    {
        try {
            ApplicationLink applink = applicationLinkService.getApplicationLink(id);
            if (applink == null) {
                return Response.status(Response.Status.NOT_FOUND).entity("Application link " + id.toString() + " not found").build();
            }

            try
            {
                // URLEncoder applies form encoding with UTF-8, so a key like "ABC-1" is unchanged
                // while spaces would become "+". UTF-8 is always supported, so the
                // UnsupportedEncodingException branch is kept only because the signature declares
                // it.
                String url = applink.getRpcUrl() +
                        "/rest/api/2/issue/" + java.net.URLEncoder.encode(issueKey, "UTF-8") + "/transitions?expand=transitions.fields";
                JiraRestResponse entity = service.doRestCallViaApplink(applink, url, MethodType.GET, null);
                return returnJiraResponseOrError(entity, jiraServerService.getJiraServer(applink.getId()));
            }
            catch (CredentialsRequiredException e)
            {
                // The authorisation URI is requested without a callback, unlike getIssueSummary,
                // which passes the review link.
                URI authorisationURI = e.getAuthorisationURI();
                CredentialsRequired response = new CredentialsRequired(authorisationURI.toString(), applink.getName());
                return Response.ok(response).build();
            }
            catch (UnsupportedEncodingException e)
            {
                return renderException(e);
            }
        } catch (TypeNotInstalledException e) {
            return renderException(e);
        }
    }

    // Runs a transition on the issue named in the body, posting the body's jsonData string to
    // Jira. Success yields an empty 200 body; Jira's own errors come back as a 200 with the errors
    // object. The application link is taken from the path, not from the body.
    @POST
    @Path("transition/{applicationLinkId}")
    public Response transition(@PathParam("applicationLinkId") ApplicationId id, final IssueDataRequest request)
    {
        String jsonData = request.jsonData;
        String issueKey = request.getIssueKey();

        try {
            ApplicationLink applink = applicationLinkService.getApplicationLink(id);
            if (applink == null) {
                return Response.status(Response.Status.NOT_FOUND).entity("Application link " + id.toString() + " not found").build();
            }

            try
            {
                // Parsing happens before any call to Jira, so malformed jsonData ends as a 500
                // through the JSONException branch and nothing is sent.
                JSONObject json = new JSONObject(jsonData);
                String url = applink.getRpcUrl() +
                        "/rest/api/2/issue/" + java.net.URLEncoder.encode(issueKey, "UTF-8") + "/transitions";
                JiraRestResponse jiraRestResponse = service.doRestCallViaApplink(applink, url, MethodType.POST, json);
                // Jira-side validation errors are returned with status 200, so callers must look
                // for the errors in the body rather than rely on the status.
                if (jiraRestResponse.hasErrors()) {
                    return ok(jiraRestResponse.errors);
                }

                return ok("");
            }
            catch (CredentialsRequiredException e)
            {
                URI authorisationURI = e.getAuthorisationURI();
                CredentialsRequired response = new CredentialsRequired(authorisationURI.toString(), applink.getName());
                return ok(response);
            } catch (JSONException e) {
                return renderException(e);
            } catch (IllegalStateException e) {
                return renderException(e);
            } catch (UnsupportedEncodingException e) {
                return renderException(e);
            }
        } catch (TypeNotInstalledException e) {
            return renderException(e);
        }
    }

    // Fetches one issue with its transitions expanded and returns Jira's JSON entity as is; unlike
    // returnJiraResponseOrError, no display URL is added. A response with neither errors nor an
    // entity becomes a 500.
    @GET
    @Path("issue/{applicationLinkId}/{issueKey}")
    public Response getIssue(@PathParam("applicationLinkId") ApplicationId id, @PathParam("issueKey") String issueKey)
    {
        try {
            ApplicationLink applink = applicationLinkService.getApplicationLink(id);
            if (applink == null) {
                return Response.status(Response.Status.NOT_FOUND).entity("Application link " + id.toString() + " not found").build();
            }

            try
            {
                JiraRestResponse jiraRestResponse = service.doRestCallViaApplink(applink, applink.getRpcUrl() +
                        "/rest/api/2/issue/" + java.net.URLEncoder.encode(issueKey, "UTF-8") + "?expand=transitions", MethodType.GET, null);
                if (jiraRestResponse.hasErrors()) {
                    return ok(jiraRestResponse.errors);
                }
                if (jiraRestResponse.entity != null) {
                    //bit hackish
                    try
                    {
                        // The JSONObject itself is handed to the response builder rather than its
                        // string form; any failure while building falls back to an empty 200 body.
                        return ok(jiraRestResponse.entity);
                    }
                    catch (Exception e)
                    {
                        return ok("");
                    }
                } else {
                    return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity("Unexpected Error Occured, Empty Response Receieved from Jira").build();
                }
            }
            catch (CredentialsRequiredException e)
            {
                URI authorisationURI = e.getAuthorisationURI();
                CredentialsRequired response = new CredentialsRequired(authorisationURI.toString(), applink.getName());
                return ok(response);
            }
            catch (IllegalStateException e) {
                return renderException(e);
            }
            catch (UnsupportedEncodingException e) {
                return renderException(e);
            }
        } catch (TypeNotInstalledException e) {
            return renderException(e);
        }
    }

    // Creates a Jira issue for a review comment. It checks the application link and then the
    // comment (404 for either), posts jsonData to Jira's issue endpoint, records the
    // comment–review–issue association, and returns the new key with the applink id. For commentId
    // 42 the comment is looked up as "CMT:42".
    @POST
    @Path("issue/{applicationLinkId}")
    public Response createIssue(@PathParam("applicationLinkId") ApplicationId id, final CreateIssueRequest request)
    {
        Integer commentId = request.commentId;
        String jsonData = request.jsonData;
        String reviewKey = request.reviewKey;

        try {
            ApplicationLink applink = applicationLinkService.getApplicationLink(id);
            if (applink == null) {
                return Response.status(Response.Status.NOT_FOUND).entity("Application link " + id.toString() + " not found").build();
            }

            CommentData comment = reviewService.getComment(new PermId("CMT:" + commentId));
            if (comment == null) {
                return Response.status(Response.Status.NOT_FOUND).entity("Comment " + commentId + " not found").build();
            }

            try
            {
                // As in transition, jsonData is parsed before the call, so invalid JSON never
                // reaches Jira and yields a 500.
                JSONObject json = new JSONObject(jsonData);
                JiraRestResponse jiraRestResponse = service.doRestCallViaApplink(applink, applink.getRpcUrl() + "/rest/api/2/issue", MethodType.POST, json);

                if (jiraRestResponse.hasErrors()) {
                    return ok(jiraRestResponse.errors);
                }

                if (jiraRestResponse.entity != null) {
                    // getString throws JSONException when Jira's entity has no "key"; that ends in
                    // a 500 through the catch below, and because the DAO write comes after this
                    // line, no association is stored in that case.
                    final String createdIssueKey = jiraRestResponse.entity.getString("key");
                    // The association is stored before the reply is built, so getIssueSummary will
                    // find the issue even if building the reply below fails and an empty body is
                    // returned.
                    commentIssueDao.create(commentId, reviewKey, createdIssueKey);

                    //bit hackish
                    try
                    {
                        // The reply has the shape {"issue": {"key": <created key>, "applinkId":
                        // <applink id>}}, giving the client what it needs to open or fetch the
                        // issue through the same link.
                        JSONObject responseJson = new JSONObject();
                        JSONObject issueJson =  new JSONObject();
                        issueJson.put("key", createdIssueKey);
                        issueJson.put("applinkId", applink.getId().get());
                        responseJson.put("issue", issueJson);
                        return ok(responseJson.toString());
                    }
                    catch (Exception e)
                    {
                        return ok("");
                    }
                } else {
                    return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity("Unexpected Error Occured, Empty Response Receieved from Jira").build();
                }
            }
            catch (CredentialsRequiredException e)
            {
                URI authorisationURI = e.getAuthorisationURI();
                CredentialsRequired response = new CredentialsRequired(authorisationURI.toString(), applink.getName());
                return ok(response);
            } catch (JSONException e) {
                return renderException(e);
            } catch (IllegalStateException e) {
                return renderException(e);
            }
        } catch (TypeNotInstalledException e) {
            return renderException(e);
        }
    }

    // Adds a remote link on an existing Jira issue that points back to the review comment, and
    // returns Jira's answer through returnJiraResponseOrError. JSON building and the Jira call
    // share one try block, so a JSON failure at any step yields a 500.
    @POST
    @Path("link/{applicationLinkId}")
    public Response linkIssue(@PathParam("applicationLinkId") ApplicationId id, final LinkIssueRequest request)
    {
        Integer commentId = request.commentId;
        String issueKey = request.issueKey;
        String reviewKey = request.reviewKey;

        // Declared outside the try so the credentials branch can read the link's name; that
        // exception comes from the Jira call, which runs only after applink has been assigned and
        // checked.
        ApplicationLink applink = null;

        try
        {
            applink = applicationLinkService.getApplicationLink(id);
            if (applink == null) {
                return Response.status(Response.Status.NOT_FOUND).entity("Application link " + id.toString() + " not found").build();
            }

            JSONObject json = new JSONObject();

            // The globalId names the host, review and comment, for example
            // "appId=H&reviewId=CR-5&commentId=7". Jira's remote-link API treats globalId as the
            // link's identity, so linking the same comment twice updates the existing link rather
            // than adding another.
            String globalId = "appId=" + hostApplication.getId().get() + "&reviewId="+ reviewKey + "&commentId=" + commentId;

            JSONObject application = new JSONObject();
            application.put("type", "com.atlassian.crucible");
            application.put("name", hostApplication.getName());

            JSONObject linkObject = new JSONObject();
            // The target is the review's absolute link plus a comment anchor; comment 7 gives
            // "<review link>#c7". A null request is passed, so the link does not depend on the
            // current servlet request.
            linkObject.put("url", linkService.getReviewAbsLink(null, reviewKey) + "#c" + commentId);
            linkObject.put("title", reviewKey);

            JSONObject icon = new JSONObject();
            // The icon URL is built from the host's base URL, so Jira loads the icon from this
            // server.
            icon.put("url16x16", hostApplication.getBaseUrl().toASCIIString() + "/currentstatic/images/crucible.ico");
            icon.put("title", "Crucible");

            linkObject.put("icon", icon);

            json.put("globalId", globalId);
            json.put("application", application);
            json.put("object", linkObject);
            json.put("relationship", "Review Comment");

            // This call targets "/rest/api/latest" while the other endpoints use "/rest/api/2".
            JiraRestResponse entity = service.doRestCallViaApplink(applink, applink.getRpcUrl() + "/rest/api/latest/issue/" + java.net.URLEncoder.encode(issueKey, "UTF-8") + "/remotelink",
                    MethodType.POST, json);
            return returnJiraResponseOrError(entity, jiraServerService.getJiraServer(applink.getId()));
        }
        catch (TypeNotInstalledException e) {
            return renderException(e);
        }
        catch (CredentialsRequiredException e)
        {
            URI authorisationURI = e.getAuthorisationURI();
            CredentialsRequired response = new CredentialsRequired(authorisationURI.toString(), applink.getName());
            return ok(response);
        } catch (JSONException e) {
            return renderException(e);
        } catch (UnsupportedEncodingException e) {
            return renderException(e);
        }
    }

    // Picks one of three outcomes in order: Jira errors become a 200 with the errors object;
    // otherwise a JSON entity is returned as a string; otherwise the raw body is returned. When
    // the Jira server is known, a "jiraServerDisplayUrl" field is added to the entity, which
    // changes the response object in place.
    private Response returnJiraResponseOrError(JiraRestResponse entity, JiraServer jiraServer)
    {
        if (entity.hasErrors()) {
            return ok(entity.errors);
        }
        if (entity.entity != null) {
            if (jiraServer != null)
            {
                try
                {
                    // A failure to add the display URL is ignored, and the entity is still
                    // returned, just without that field.
                    entity.entity.put("jiraServerDisplayUrl", jiraServer.getDisplayUrl());
                }
                catch (JSONException e)
                {
                    // do nothing
                }
            }
            return ok(entity.entity.toString());
        }
        return ok(entity.body);
    }

    // Returns the remote user's name as plain text as SAL's UserManager resolves it from the
    // request; with no logged-in user SAL returns null.
    @GET
    @Path("username")
    @Produces (MediaType.TEXT_PLAIN)
    public String getCurrentUsername(@Context HttpServletRequest request)
    {
        return userManager.getRemoteUsername(request);
    }

    // Builds a status summary of every Jira issue linked to the review's comments. Each lookup
    // reports failures through the handler callbacks, which sort them into credentials-required
    // (keyed by Jira server), not-permitted and errored maps, each failure entry holding the
    // issue's browse URL. Resolved issues go into commentIssues keyed by issue key.
    @GET
    @Path("review/{reviewId}/jiraIssueSummary")
    public JiraIssueSummary getIssueSummary(@PathParam("reviewId") String reivewKey) {

        Map<String,JiraIssueSummary.JiraIssueDetails> commentIssues = new HashMap<String, JiraIssueSummary.JiraIssueDetails>();
        final Map<String,String> notPermittedIssues = new HashMap<String,String>();
        final Map<String,String> erroredIssues = new HashMap<String,String>();
        final Map<JiraServer,CredentialsRequired> credentialsRequiredMap = new HashMap<JiraServer, CredentialsRequired>();


        final PermId<ReviewData> reviewPermaId = new PermId<ReviewData>(reivewKey);

        // Only the first 1000 stored links (offset 0, limit 1000) are read; links beyond that are
        // left out of the summary.
        Map<Integer,CommentIssue> existingIssueLinks = commentIssueDao.get(reviewPermaId, 0, 1000);

        for (final CommentIssue commentIssue: existingIssueLinks.values()) {

        final JiraIssue jiraIssue =
                jiraIssueService.getJiraIssue(commentIssue.getIssueKey(),
                        new RemoteExceptionHandler() {
                            // The callback points back to the review so the user can return there
                            // after authorising. If the link is not a valid URI the callback stays
                            // null and the authorisation URI is built without one.
                            public void acceptCredentialsRequired(JiraServer jiraServer, CredentialsRequiredException e) {
                                URI callback = null;
                                try
                                {
                                    callback = new URI(linkService.getReviewAbsLink (servletRequest, reviewPermaId.getId()));
                                }
                                catch (URISyntaxException uriException)
                                {
                                    // can ignore
                                }
                                URI authorisationURI = e.getAuthorisationURI(callback);
                                // Keyed by Jira server, so several issues on the same server need
                                // only one authorisation prompt; a later prompt for an equal
                                // server replaces the earlier one.
                                credentialsRequiredMap.put(jiraServer,
                                        new CredentialsRequired(authorisationURI.toString(), jiraServer.getEscapedName()));
                            }

                            public void acceptException(JiraServer jiraServer, Exception e) {
                                // Permission failures are kept apart from other errors. With
                                // display URL D and key ABC-1 the stored value is D +
                                // "/browse/ABC-1", letting the user open the issue in Jira
                                // directly.
                                if (e instanceof NotPermittedException) {
                                    notPermittedIssues.put(commentIssue.getIssueKey(),
                                            jiraServer.getDisplayUrl() + "/browse/" + commentIssue.getIssueKey());
                                }
                                else {
                                    erroredIssues.put(commentIssue.getIssueKey(),
                                            jiraServer.getDisplayUrl() + "/browse/" + commentIssue.getIssueKey());
                                }
                            }
                        });

            // A resolved issue also clears any failure recorded earlier under the same key, so
            // that key is reported as resolved rather than as failing.
            if (jiraIssue != null) {
                commentIssues.put(commentIssue.getIssueKey(), new JiraIssueSummary.JiraIssueDetails(jiraIssue));
                notPermittedIssues.remove(commentIssue.getIssueKey());
                erroredIssues.remove(commentIssue.getIssueKey());
            }
        }

        // Only the credential prompts are passed on; the server keys of that map are dropped.
        final JiraIssueSummary summary = new JiraIssueSummary(commentIssues,
                    credentialsRequiredMap.values(),
                    notPermittedIssues, erroredIssues);

        return summary;

    }

    // Shared by both metadata endpoints. The project and issue type narrow the query only when
    // both are present; if either is null, the plain createmeta URL is used. Project "10000" with
    // issue type "3" gives "?projectIds=10000&issuetypeIds=3&expand=projects.issuetypes.fields".
    // The review key and comment id play no part in the request.
    private Response performGetMetadata(ApplicationId id, String jiraProjectId, String issueTypeId, String reviewKey, Integer commentId) {
        try {
            ApplicationLink applink = applicationLinkService.getApplicationLink(id);
            if (applink == null) {
                return Response.status(Response.Status.NOT_FOUND).entity("Application link " + id.toString() + " not found").build();
            }

            try
            {
                String url = applink.getRpcUrl() + "/rest/api/2/issue/createmeta";
                if ((jiraProjectId != null) && (issueTypeId != null)) {
                    String escapedProjectId = java.net.URLEncoder.encode(jiraProjectId, "UTF-8");
                    String escapedIssueTypeId = java.net.URLEncoder.encode(issueTypeId, "UTF-8");
                    url = url + "?projectIds=" + escapedProjectId + "&issuetypeIds=" + escapedIssueTypeId +
                            "&expand=projects.issuetypes.fields";
                }
                JiraRestResponse entity = service.doRestCallViaApplink(applink, url, MethodType.GET, null);
                return returnJiraResponseOrError(entity, jiraServerService.getJiraServer(applink.getId()));
            }
            catch (CredentialsRequiredException e)
            {
                URI authorisationURI = e.getAuthorisationURI();
                CredentialsRequired response = new CredentialsRequired(authorisationURI.toString(), applink.getName());
                return Response.ok(response).build();
            }
            catch (UnsupportedEncodingException e)
            {
                return renderException(e);
            }
        } catch (TypeNotInstalledException e) {
            return renderException(e);
        }

    }

    // Looks up the issue through jiraIssueService with a handler that records the failure. On
    // success it returns {"issue": <converted issue>}. On failure, a credentials failure is thrown
    // first. Any other recorded exception is thrown unless it is a NotPermittedException. A
    // permission failure, or no failure recorded at all, returns null.
    private JSONObject getJiraIssueEntity(@Nonnull String issueKey)
            throws CapturingRemoteExceptionHandler.CredentialsRequiredExceptionWithJiraServer,
            CapturingRemoteExceptionHandler.ExceptionWithJiraServer, JSONException
    {
        final CapturingRemoteExceptionHandler remoteExceptionHandler = new CapturingRemoteExceptionHandler();

        JiraIssue jiraIssue =
                jiraIssueService.getJiraIssue(issueKey, remoteExceptionHandler);

        if (jiraIssue != null) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("issue", JiraRestUtils.convertToJson(jiraIssue));
            return jsonObject;
        } else {
            // Credentials take precedence, so the caller can prompt for authorisation even if
            // another exception was recorded as well.
            if (remoteExceptionHandler.getCredentialsRequiredException() != null) {
                throw remoteExceptionHandler.getCredentialsRequiredException();
            }
            else if (remoteExceptionHandler.getException() != null &&
                !(remoteExceptionHandler.getException().exception instanceof NotPermittedException)) {
                throw remoteExceptionHandler.getException();
            }

        }
        return null;
    }

    /**
     * Logs the exception and returns it as an internal server error.
     */
    private Response renderException(Exception e)
    {
        // Connection failures are logged at info level, with the stack trace only at debug level.
        boolean isConnectionException = Throwables.getRootCause(e) instanceof ConnectException;
        if (isConnectionException) {
            Logs.APP_LOG.info(e.getMessage());
            Logs.APP_LOG.debug(e.getMessage(), e);
        }
        else {
            Logs.APP_LOG.warn(e.getMessage(), e);

        }
        // Only the Errors object carrying the exception message is sent as the entity; the
        // ErrorResponse wrapper just holds it while the message is added.
        ErrorResponse response = new ErrorResponse(new Errors());
        response.errors.addError(e.getMessage());
        return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(response.errors).build();
    }

    // Every response built here is marked no-cache, so browsers fetch current Jira state on each
    // call instead of reusing stale issue data.
    private Response ok(Object entity)
    {
        return Response.ok(entity).cacheControl(noCache()).build();
    }

    // Builds a new CacheControl on every call, so callers never share one mutable instance.
    public static CacheControl noCache()
    {
        CacheControl cacheControl = new CacheControl();
        cacheControl.setNoCache(true);
        return cacheControl;
    }

    // JAXB-bound body of a transition request. jsonData holds Jira's JSON as a string field, and
    // transition parses it only once the application link is resolved.
    @XmlRootElement
    public static class IssueDataRequest
    {
        @XmlElement
        private String applicationLinkId;

        @XmlElement
        private String issueKey;

        @XmlElement
        private String jsonData;

        public IssueDataRequest() {}

        public IssueDataRequest(String applicationLinkId, String issueKey, String jsonData)
        {
            this.applicationLinkId = applicationLinkId;
            this.issueKey = issueKey;
            this.jsonData = jsonData;
        }

        public String getApplicationLinkId()
        {
            return applicationLinkId;
        }

        public String getIssueKey()
        {
            return issueKey;
        }

        public String getJsonData()
        {
            return jsonData;
        }
    }

    // JAXB-bound body of an issue-creation request. commentId is the numeric part turned into a
    // "CMT:" perm id, jsonData is Jira's create payload as a string, and reviewKey is stored with
    // the created issue.
    @XmlRootElement
    public static class CreateIssueRequest
    {
        @XmlElement
        private Integer commentId;

        @XmlElement
        private String jsonData;

        @XmlElement
        private String reviewKey;

        public CreateIssueRequest() {}

        public CreateIssueRequest(Integer commentId, String jsonData, String reviewKey)
        {
            this.commentId = commentId;
            this.jsonData = jsonData;
            this.reviewKey = reviewKey;
        }

        public Integer getCommentId()
        {
            return commentId;
        }

        public String getJsonData()
        {
            return jsonData;
        }

        public String getReviewKey()
        {
            return reviewKey;
        }
    }

    // JAXB-bound body of a remote-link request. It has no getters; linkIssue reads commentId,
    // reviewKey and issueKey directly, as the enclosing class can.
    @XmlRootElement
    public static class LinkIssueRequest
    {
        @XmlElement
        private Integer commentId;

        @XmlElement
        private String reviewKey;

        @XmlElement
        private String issueKey;

        @XmlElement
        private String parentIssueKey;

        public LinkIssueRequest() {}

        public LinkIssueRequest(Integer commentId, String reviewKey, String issueKey, String parentIssueKey)
        {
            this.commentId = commentId;
            this.reviewKey = reviewKey;
            this.issueKey = issueKey;
            this.parentIssueKey = parentIssueKey;
        }
    }

    // Holds one entry per Jira application link, in the order the service returned them, plus the
    // optional default entity link, which is null when none applies.
    @XmlRootElement
    public static class AppLinksRestResponse {
        @XmlElement
        public List<AppLinkRestResponse> appLinks = new ArrayList<AppLinkRestResponse>();

        @XmlElement
        public EntityLinkResponse entityLink;

        public AppLinksRestResponse(Iterable<ApplicationLink> applicationLinks, EntityLinkResponse entityLinkResponse) {
            for (ApplicationLink applicationLink : applicationLinks)
            {
                appLinks.add(new AppLinkRestResponse(applicationLink));
            }

            this.entityLink = entityLinkResponse;
        }
    }

    // Identifies the default Jira project: the owning application link's id as a string and the
    // entity link's key.
    @XmlRootElement
    public static class EntityLinkResponse {
        @XmlElement
        public String applinkId;

        @XmlElement
        public String projectKey;

        public EntityLinkResponse(String applinkId, String projectKey) {
            this.applinkId = applinkId;
            this.projectKey = projectKey;
        }
    }

    // Carries just the id string and display name of one application link, enough for the client
    // to pick a link.
    @XmlRootElement
    public static class AppLinkRestResponse {

        @XmlElement
        public String id;

        @XmlElement
        public String name;

        public AppLinkRestResponse(ApplicationLink link) {
            this.id = link.getId().get();
            this.name = link.getName();
        }
    }

    // Sent with status 200 when Jira needs the user to authorise. The client should send the user
    // to credentialsRequiredAuthorizationUri. applinkName holds either the application link's name
    // or the Jira server's escaped name, depending on the caller.
    @XmlRootElement
    public static class CredentialsRequired
    {

        @XmlElement
        public String credentialsRequiredAuthorizationUri;

        @XmlElement
        public String applinkName;

        public CredentialsRequired(String credentialsRequiredAuthorizationUri, String applinkName)
        {
            this.credentialsRequiredAuthorizationUri = credentialsRequiredAuthorizationUri;
            this.applinkName = applinkName;
        }

        public String getCredentialsRequiredAuthorizationUri()
        {
            return credentialsRequiredAuthorizationUri;
        }

        public String getApplinkName()
        {
            return applinkName;
        }
    }

    // Describes one page of comment–issue links, with the offset and limit that produced it, as a
    // list of issue key and commentId pairs.
    @XmlRootElement
    public static class JiraIssuesResponse
    {

        @XmlElement
        public List<JiraIssueResponse> issueKeys;

        @XmlElement
        public Integer offset;

        @XmlElement
        public Integer limit;

        public JiraIssuesResponse(List<CommentIssue> commentIssues, int offset, int limit)
        {
            this.offset = offset;
            this.limit = limit;
            // Lists.transform returns a lazy view over the input; copying it with newArrayList
            // applies the mapping once and detaches the list from the caller's list.
            this.issueKeys = Lists.newArrayList(Lists.transform(commentIssues, new Function<CommentIssue, JiraIssueResponse>()
            {
                @Override
                public JiraIssueResponse apply(@Nullable CommentIssue commentIssue)
                {
                    return new JiraIssueResponse(commentIssue.getIssueKey(), commentIssue.getID());
                }
            }));
        }
    }

    @XmlRootElement
    public static class JiraIssueResponse
    {

        @XmlElement
        public String issue;

        @XmlElement
        public Integer commentId;

        public JiraIssueResponse(String issue, Integer commentId)
        {
            this.issue = issue;
            this.commentId = commentId;
        }
    }

    // Wraps an Errors object; renderException uses it only to hold the Errors while adding the
    // message, and sends the Errors alone.
    @XmlRootElement
    public static class ErrorResponse
    {
        @XmlElement
        public Errors errors;

        public ErrorResponse(Errors errors)
        {
            this.errors = errors;
        }
    }
}
