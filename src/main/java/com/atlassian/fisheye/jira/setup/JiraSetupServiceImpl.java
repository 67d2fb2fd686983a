/*
 * Links this server to a remote JIRA so that JIRA supplies shared users. linkFishEyeToJIRA runs
 * the steps in a fixed order. It first checks that the remote is JIRA and that the given user is a
 * JIRA admin. It then creates a reciprocal application link, configures trusted authentication on
 * it and registers this product as a Crowd application in JIRA over REST. Finally it grants
 * product access to the chosen groups, adds a remote Crowd directory using the new application's
 * credentials, and records the admin groups. A failure after the link step deletes the local link
 * and reports a JiraSetupException.
 */
package com.atlassian.fisheye.jira.setup;

import com.atlassian.applinks.api.ApplicationId;
import com.atlassian.applinks.api.ApplicationLink;
import com.atlassian.applinks.api.ApplicationLinkRequest;
import com.atlassian.applinks.api.ApplicationLinkRequestFactory;
import com.atlassian.applinks.api.ApplicationLinkResponseHandler;
import com.atlassian.applinks.api.CredentialsRequiredException;
import com.atlassian.applinks.api.application.jira.JiraApplicationType;
import com.atlassian.applinks.api.auth.Anonymous;
import com.atlassian.applinks.host.spi.HostApplication;
import com.atlassian.applinks.spi.Manifest;
import com.atlassian.applinks.spi.application.TypeId;
import com.atlassian.applinks.spi.auth.AuthenticationConfigurationException;
import com.atlassian.applinks.spi.auth.AuthenticationScenario;
import com.atlassian.applinks.spi.link.ApplicationLinkDetails;
import com.atlassian.applinks.spi.link.MutatingApplicationLinkService;
import com.atlassian.applinks.spi.link.ReciprocalActionException;
import com.atlassian.applinks.spi.manifest.ManifestNotFoundException;
import com.atlassian.applinks.spi.manifest.ManifestRetriever;
import com.atlassian.applinks.spi.util.TypeAccessor;
import com.atlassian.crowd.directory.RemoteCrowdDirectory;
import com.atlassian.crowd.embedded.api.CrowdDirectoryService;
import com.atlassian.crowd.embedded.api.DirectoryType;
import com.atlassian.crowd.embedded.api.OperationType;
import com.atlassian.crowd.embedded.impl.ImmutableDirectory;
import com.atlassian.crowd.model.application.ApplicationType;
import com.atlassian.fecru.user.GroupName;
import com.atlassian.fisheye.trustedapplications.FisheyeAuthenticationListener;
import com.atlassian.fisheye.user.permissions.GlobalPermissionManager;
import com.atlassian.fisheye.user.permissions.GlobalPermissionType;
import com.atlassian.sal.api.net.Request;
import com.atlassian.sal.api.net.Response;
import com.atlassian.sal.api.net.ResponseException;
import com.atlassian.security.random.DefaultSecureTokenGenerator;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.user.AdminUserConfig;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;

import java.io.IOException;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Spring-managed singleton. All collaborators arrive through the autowired constructor and are
 * held in final fields, so the class keeps no per-call state.
 */
@Component
public class JiraSetupServiceImpl implements JiraSetupService
{
    /**
     * Used to check admin rights remotely, create the reciprocal and local links, configure link
     * authentication, and delete the link during rollback.
     */
    private final MutatingApplicationLinkService applicationLinkService;
    private final TypeAccessor typeAccessor;
    private final ManifestRetriever manifestRetriever;


    /**
     * Failure logging is muted only while link authentication is being configured, and unmuted in
     * a finally block.
     */
    private final FisheyeAuthenticationListener fisheyeAuthenticationListener;

    /**
     * Receives the remote Crowd directory that points at JIRA.
     */
    private final CrowdDirectoryService crowdDirectoryService;

    private final GlobalPermissionManager globalPermissionManager;

    /**
     * Supplies the id and base URL that make the generated Crowd application name.
     */
    private final HostApplication hostApplication;

    private final AdminUserConfig adminUserConfig;

    @Autowired
    public JiraSetupServiceImpl(final MutatingApplicationLinkService applicationLinkService,
            final CrowdDirectoryService crowdDirectoryService,
                                final GlobalPermissionManager globalPermissionManager,
            final TypeAccessor typeAccessor,
            final HostApplication hostApplication,
            final ManifestRetriever manifestRetriever,
            final FisheyeAuthenticationListener fisheyeAuthenticationListener,
            final AdminUserConfig adminUserConfig)
    {
        this.applicationLinkService = applicationLinkService;
        this.crowdDirectoryService = crowdDirectoryService;
        this.globalPermissionManager = globalPermissionManager;
        this.hostApplication = hostApplication;
        this.typeAccessor = typeAccessor;
        this.manifestRetriever = manifestRetriever;
        this.fisheyeAuthenticationListener = fisheyeAuthenticationListener;
        this.adminUserConfig = adminUserConfig;
    }

    /**
     * Both pre-checks run before the try block, so a failure there throws straight to the caller
     * with nothing to roll back. The later steps depend on earlier ones: authentication needs the
     * link, the Crowd request goes through the link, and the directory needs the generated Crowd
     * credentials.
     */
    @Override
    public void linkFishEyeToJIRA(URI remoteRpcUrl, URI localRpcUrl,
        String username,
        String password,
        final Iterable<String> groupsWithFecruAccess,
        final Iterable<String> adminGroups) throws JiraSetupException
    {
        checkServerIsJiraWithEmbeddedCrowd(remoteRpcUrl);

        checkAdminCredentials(remoteRpcUrl, username, password);

        // Declared outside the try so the catch can delete it. It stays null if link creation
        // itself failed.
        ApplicationLink applicationLink = null;
        try
        {
            applicationLink = createReciprocatedApplicationLink(remoteRpcUrl, localRpcUrl, username, password);

            authenticateApplicationLink(applicationLink, username, password, localRpcUrl);

            // The returned entity carries the generated application name and password, which step
            // 114 needs to authenticate the directory against JIRA.
            final CrowdApplicationEntity crowdApplication = createFishEyeApplicationInCrowd(applicationLink, username, password);

            permissionGroupsForFecruAccess(groupsWithFecruAccess);

            setupCrowdAuthentication(remoteRpcUrl, crowdApplication.getName(), crowdApplication.getPassword());
        }
        catch (Exception e)
        {
            //rollback the local application link
            try
            {
                // Only the local link is deleted here; nothing else created in the try is touched.
                if (applicationLink != null)
                {
                    applicationLinkService.deleteApplicationLink(applicationLink);
                }
                Logs.APP_LOG.info("Rolled back connection attempt to JIRA");
            }
            catch (Exception rollbackException)
            {
                // A rollback failure is only logged, so the original cause below is still the one
                // reported.
                Logs.APP_LOG.error("Failed to rollback local UAL/Crowd configuration", rollbackException);
            }

            // Setup exceptions pass through with their own message. Anything else is wrapped, for
            // example the NullPointerException from a checkNotNull or an IllegalStateException
            // from the anonymous handler.
            if (e instanceof JiraSetupException)
            {
                throw ((JiraSetupException)e);
            }
            throw new JiraSetupException("Failed to setup JIRA integration: " + e.getMessage(), e);
        }
        // Reached only when every step in the try succeeded. It throws nothing on a save failure,
        // so the call still counts as successful.
        setupAdminUsers(adminGroups);
    }

    /**
     * Checks that the type of the server we are being asked to setup is JIRA.
     * @param remoteRpcUrl the remote server url
     */
    private void checkServerIsJiraWithEmbeddedCrowd(final URI remoteRpcUrl) throws JiraSetupException
    {
        final Manifest manifest;
        try
        {
            // The manifest fetched from the remote URL describes the remote application type.
            manifest = manifestRetriever.getManifest(remoteRpcUrl);
        }
        catch (ManifestNotFoundException e)
        {
            Logs.APP_LOG.error("Failed to retrieve manifest from " + remoteRpcUrl, e);
            throw new JiraSetupException("Could not retrieve manifest from " + remoteRpcUrl + ". Please check the JIRA Server URL, and ensure it is JIRA 4.3 or later.");
        }
        // A missing local JIRA type is a broken plugin setup rather than bad input, so it throws
        // IllegalStateException, which the caller passes on unwrapped.
        final JiraApplicationType jiraType = (JiraApplicationType) typeAccessor.getApplicationType(JiraApplicationType.class);
        if (jiraType == null)
        {
            throw new IllegalStateException("JiraApplicationType not installed, have you modified or disabled the Application Link plugin?");
        }

        // The remote counts as JIRA only if its manifest type id matches the id derived from the
        // locally installed JIRA type.
        if (!manifest.getTypeId().equals(TypeId.getTypeId(jiraType)))
        {
            throw new JiraSetupException("Specified url " + remoteRpcUrl + " appears to be an application of type: " + manifest.getTypeId() + ". Please specify a JIRA 4.3+ server.");
        }
    }

    private void checkAdminCredentials(URI remoteRpcUrl, String username, String password) throws JiraSetupException
    {
        try
        {
            // A false result covers both a wrong password and a user who is not a system
            // administrator; the message names both.
            if (!applicationLinkService.isAdminUserInRemoteApplication(remoteRpcUrl, username, password))
            {
                throw new JiraSetupException("The password was incorrect or the user '" + username + "' is not a system administrator in the specified JIRA server.");
            }
        }
        catch (ResponseException e)
        {
            throw new JiraSetupException("An exception occurred whilst checking the specified JIRA user credentials", e);
        }
    }

    /**
     * Works in two steps: the remote JIRA is first asked to create its link back to the local URL,
     * then the local link to JIRA is created. A ReciprocalActionException from the first step is
     * reworded for the user.
     */
    private ApplicationLink createReciprocatedApplicationLink(URI remoteRpcUrl, URI localRpcUrl, String username, String password) throws JiraSetupException
    {
        try {
            applicationLinkService.createReciprocalLink(Preconditions.checkNotNull(remoteRpcUrl, "remoteRpcUrl"),
                    Preconditions.checkNotNull(localRpcUrl, "localRpcUrl"),
                    Preconditions.checkNotNull(username, "username"),
                    Preconditions.checkNotNull(password, "password"));
        } catch (final ReciprocalActionException e) {
            throw new JiraSetupException(String.format("Failed to create application link from JIRA server at %s to this %s server at %s?. Please read the troubleshooting guide.",
                    remoteRpcUrl, getDownloadedProductName(), localRpcUrl), e);
        }

        // Looked up again here. A null result becomes a JiraSetupException, which the caller
        // rethrows as is after rollback.
        final JiraApplicationType jiraType = (JiraApplicationType) typeAccessor.getApplicationType(JiraApplicationType.class);
        if (jiraType == null)
        {
            throw new JiraSetupException("Failed to load the application type: " + JiraApplicationType.class + ". Have you disabled some modules of the Application Links plugin?");
        }
        final ApplicationLinkDetails linkDetails;
        final ApplicationLink applicationLink;
        try
        {
            // The same remote URL serves as RPC and display URL, and the link is marked primary
            // among JIRA links.
            linkDetails = ApplicationLinkDetails.builder()
                    .rpcUrl(remoteRpcUrl)
                    .displayUrl(remoteRpcUrl)
                    .isPrimary(true)
                    .name(generateLinkName(remoteRpcUrl))
                    .build();
            applicationLink = applicationLinkService.createApplicationLink(jiraType, linkDetails);
        }
        catch (ManifestNotFoundException e)
        {
            throw new JiraSetupException("Failed to retrieve manifest from the remote JIRA server. " + "Is your JIRA server running and accessible from the server that FishEye is installed on?", e);
        }

        Logs.APP_LOG.debug("Created a reciprocal link to jira instance: localUrl=" + localRpcUrl + ", remoteUrl=" + remoteRpcUrl);
        return applicationLink;
    }

    /**
     * The scenario reports a common user base and a trusted relationship, and
     * configureAuthenticationForApplicationLink chooses what to configure from these two answers
     * using the admin credentials.
     */
    private void authenticateApplicationLink(ApplicationLink applicationLink, String username, String password, URI localRpcUrl) throws JiraSetupException
    {
        final AuthenticationScenario authenticationScenario = new AuthenticationScenario()
        {
            @Override
            public boolean isCommonUserBase()
            {
                return true;
            }

            @Override
            public boolean isTrusted()
            {
                return true;
            }
        };

        try
        {
            fisheyeAuthenticationListener.muteFailureLogging();
            applicationLinkService.configureAuthenticationForApplicationLink(applicationLink,
                authenticationScenario,
                username,
                password);
            Logs.APP_LOG.debug("Authenticated application link");
        }
        catch (AuthenticationConfigurationException e)
        {
            throw new JiraSetupException(String.format("Failed to authenticate application link between JIRA server at %s to this %s server at %s?. Please read the troubleshooting guide.",
                    applicationLink.getRpcUrl(), getDownloadedProductName(), localRpcUrl), e);
        } finally
        {
            fisheyeAuthenticationListener.unmuteFailureLogging();
        }
    }

    /**
     * Uses the Anonymous request factory so the link's own authentication is not applied, then
     * adds basic auth with the JIRA admin credentials explicitly. The entity is returned because
     * its generated password exists only in memory.
     */
    private CrowdApplicationEntity createFishEyeApplicationInCrowd(ApplicationLink applicationLink, String username, String password)
            throws JiraSetupException
    {
        //create a FishEye application in Crowd
        final ApplicationLinkRequestFactory requestFactory = applicationLink.createAuthenticatedRequestFactory(Anonymous.class);
        final ApplicationLinkRequest request;
        try
        {
            request = requestFactory.createRequest(Request.MethodType.POST, "rest/appmanagement/1/application?include-request-address=true");
        }
        catch (CredentialsRequiredException e)
        {
            // Anonymous factories are not expected to require credentials, so reaching this is
            // treated as a programming error.
            throw new IllegalStateException("Anonymous authentication provider should never throw CredentialsRequiredException", e);
        }
        // Basic auth is tied to the link's RPC host.
        request.addBasicAuthentication(applicationLink.getRpcUrl().getHost(), username, password);
        final CrowdApplicationEntity applicationEntity = createApplicationEntity();
        request.setEntity(applicationEntity);

        CrowdResult crowdResult = executeRequest(request);

        if (crowdResult.isOk()) {
            Logs.APP_LOG.debug("Created " + getDownloadedProductName() + " application in Crowd");
        } else {
            // The message and any exception come from executeRequest, which has already turned
            // transport errors into a result.
            throw new JiraSetupException(crowdResult.message, crowdResult.exception);
        }
        return applicationEntity;
    }

    /**
     * The type is CRUCIBLE when the product runs Crucible-only and FISHEYE otherwise. The password
     * is a fresh secure random token on each call, and the description records today's date in the
     * default locale's date format.
     */
    private CrowdApplicationEntity createApplicationEntity()
    {
        final ApplicationType type = AppConfig.isCrucibleOnly() ? ApplicationType.CRUCIBLE : ApplicationType.FISHEYE;
        final String appname = generateName(type);
        final String password = DefaultSecureTokenGenerator.getInstance().generateToken();
        final String description = "Automatically created by the setup of " + type.getDisplayName() + " on " + SimpleDateFormat.getDateInstance().format(new Date());
        return new CrowdApplicationEntity(type, appname, password, description, true);
    }

    /**
     * Gives "<display name> - <host> - <id>". A base URL without a host gives an empty middle
     * part, "<display name> -  - <id>", instead of the text "null".
     */
    private String generateName(ApplicationType type)
    {
        final ApplicationId id = hostApplication.getId();
        final URI url = hostApplication.getBaseUrl();

        return type.getDisplayName() + " - " + StringUtils.defaultString(url.getHost()) + " - " + id;
    }

    /**
     * NOT_20x is a non-success HTTP status, BAD_RESPONSE is an exception while talking to JIRA,
     * and OK is success.
     */
    private enum CrowdResultType
    {
        NOT_20x, BAD_RESPONSE, OK
    }

    /**
     * For OK, message and exception are both null. Only BAD_RESPONSE carries an exception.
     */
    private static class CrowdResult
    {
        final CrowdResultType type;
        final String message;
        final Exception exception;

        private CrowdResult(CrowdResultType type, String message, Exception exception)
        {
            this.type = type;
            this.message = message;
            this.exception = exception;
        }

        boolean isOk()
        {
            return type == CrowdResultType.OK;
        }
    }

    /**
     * Never lets ResponseException escape: every outcome is turned into a CrowdResult, leaving the
     * caller to decide whether to throw.
     */
    private CrowdResult executeRequest(final ApplicationLinkRequest request)
    {
        CrowdResult crowdResult;

        try
        {
            crowdResult = request.execute(new ApplicationLinkResponseHandler<CrowdResult>()
            {
                @Override
                public CrowdResult credentialsRequired(final Response response)
                {
                    throw new IllegalStateException("Anonymous authentication provider should never invoke ApplicationLinkResponseHandler#credentialsRequired()");
                }

                @Override
                public CrowdResult handle(final Response response) throws ResponseException
                {
                    // Any non-success status, such as 401 or 409, becomes NOT_20x with the status
                    // code and text in the message. The response body is not read.
                    if (!response.isSuccessful())
                    {
                        return new CrowdResult(CrowdResultType.NOT_20x,
                                String.format("Failed to register FishEye configuration in JIRA for shared user management. Received: %s %s", response.getStatusCode(), response.getStatusText()),
                                null);
                    }
                    return new CrowdResult(CrowdResultType.OK, null, null);
                }
            });
        }
        catch (ResponseException e)
        {
            crowdResult = new CrowdResult(CrowdResultType.BAD_RESPONSE,
                    String.format("Failed to register FishEye configuration in JIRA for shared user management. An exception occurred whilst communicating with JIRA: %s", e), e);
        }

        return crowdResult;
    }

    /**
     * The directory uses RemoteCrowdDirectory and the Crowd credentials just registered in JIRA,
     * so JIRA's users and groups become visible here.
     */
    private void setupCrowdAuthentication(final URI url, String applicationName, String password)
    {
        ImmutableDirectory.Builder builder = ImmutableDirectory.newBuilder();
        builder.setActive(true);
        builder.setName("JIRA Server");
        builder.setImplementationClass(RemoteCrowdDirectory.class.getName());
        builder.setType(DirectoryType.CROWD);

        // Only attribute updates are allowed, so the local side can change user and group
        // attributes in this directory but cannot create or delete them.
        builder.setAllowedOperations(ImmutableSet.of(
                OperationType.UPDATE_USER_ATTRIBUTE, OperationType.UPDATE_GROUP_ATTRIBUTE));

        // Nested groups are off, incremental sync is on, and the cache sync interval is 3600. The
        // URL is the same remote RPC URL used for the application link.
        builder.setAttributes(ImmutableMap.<String, String>builder()
                .put("application.name", applicationName)
                .put("application.password", password)
                .put("crowd.server.url", url.toString())
                .put("useNestedGroups", "false")
                .put("crowd.sync.incremental.enabled", "true")
                .put("directory.cache.synchronise.interval", "3600")
        .build());

        crowdDirectoryService.addDirectory(builder.toDirectory());
        Logs.APP_LOG.info("Set up JIRA authentication for " + applicationName + " at " + url);
    }

    private void permissionGroupsForFecruAccess(final Iterable<String> groupsWithFecruAccess)
    {
        // An empty iterable grants nothing and logs nothing. Each listed group gets both FishEye
        // and Crucible user permission whichever product is installed.
        if (!Iterables.isEmpty(groupsWithFecruAccess))
        {
            groupsWithFecruAccess.forEach(g -> {
                globalPermissionManager.addPermissionForGroup(GroupName.create(g), GlobalPermissionType.FISHEYE_USER);
                globalPermissionManager.addPermissionForGroup(GroupName.create(g), GlobalPermissionType.CRUCIBLE_USER);
            });
            Logs.APP_LOG.info("Permissioned JIRA groups " + Iterables.toString(groupsWithFecruAccess) + " for " + getDownloadedProductName() + " access");
        }
    }

    private void setupAdminUsers(final Iterable<String> adminGroups)
    {
        // Groups are added to the in-memory config first, then written once by save below. An
        // empty list still triggers a save.
        for (String group : adminGroups)
        {
            adminUserConfig.addGroup(GroupName.create(group));
        }
        try
        {
            adminUserConfig.save();
        }
        catch (IOException e)
        {
            // A save failure is only logged, so the groups may be active in memory without being
            // persisted.
            final String message = String.format("Could not save configuration after setting the admin groups %s (error: %s)", Iterables.toString(adminGroups), e.getMessage());
            Logs.APP_LOG.error(message, e);
        }
    }

    /**
     * For a remote URL whose host is host1 the name is "host1 JIRA". A URI without a host, such as
     * an opaque one, gives just "JIRA".
     */
    private static String generateLinkName(URI remoteRpcUrl)
    {
        String name = "JIRA";

        if (remoteRpcUrl.getHost() != null)
        {
            name = remoteRpcUrl.getHost() + " " + name;
        }

        return name;
    }

    private static String getDownloadedProductName()
    {
        // Returns "FishEye" only for a FishEye download that is not also a Crucible download;
        // every other combination gives "Crucible".
        return AppConfig.isFisheyeDownload() && !AppConfig.isCrucibleDownload() ? "FishEye" : "Crucible";
    }
}
