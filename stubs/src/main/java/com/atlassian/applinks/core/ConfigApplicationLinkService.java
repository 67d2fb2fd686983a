// Stand-in for the maker's application links library: the JIRA application links of this server, kept as
// config.xml's <jira-server id=… name=… url=…> elements (saved with config.xml, so they survive a restart; an element
// written by hand gets an id made from its URL). Requests go straight over HTTP; the remote side's link back,
// the link's authentication and entity links are not kept.
package com.atlassian.applinks.core;

import com.atlassian.applinks.api.ApplicationId;
import com.atlassian.applinks.api.ApplicationLink;
import com.atlassian.applinks.api.ApplicationType;
import com.atlassian.applinks.api.EntityLink;
import com.atlassian.applinks.api.EntityLinkService;
import com.atlassian.applinks.api.EntityType;
import com.atlassian.applinks.api.application.jira.JiraApplicationType;
import com.atlassian.applinks.spi.Manifest;
import com.atlassian.applinks.spi.application.TypeId;
import com.atlassian.applinks.spi.auth.AuthenticationScenario;
import com.atlassian.applinks.spi.link.ApplicationLinkDetails;
import com.atlassian.applinks.spi.link.MutatingApplicationLinkService;
import com.atlassian.applinks.spi.manifest.ManifestNotFoundException;
import com.atlassian.applinks.spi.manifest.ManifestRetriever;
import com.atlassian.applinks.spi.util.TypeAccessor;
import com.atlassian.sal.api.net.Request;
import com.atlassian.sal.api.net.ResponseException;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.config1.JiraServerType;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class ConfigApplicationLinkService implements MutatingApplicationLinkService, EntityLinkService, ManifestRetriever,
        TypeAccessor {

    public synchronized Iterable<ApplicationLink> getApplicationLinks(Class<? extends ApplicationType> type) {
        List<ApplicationLink> links = new ArrayList<ApplicationLink>();
        // Only JIRA links exist here, and any other application type gets an empty list, where the
        // library returns the links of every installed type.
        if (JiraApplicationType.class.isAssignableFrom(type)) {
            for (JiraServerType server : AppConfig.getsConfig().getConfig().getJiraServerArray()) {
                links.add(link(server));
            }
        }
        return links;
    }

    public synchronized ApplicationLink getApplicationLink(ApplicationId id) {
        for (ApplicationLink link : getApplicationLinks(JiraApplicationType.class)) {
            if (link.getId().equals(id)) {
                return link;
            }
        }
        return null;
    }

    private static ApplicationLink link(JiraServerType server) {
        if (server.getId() == null) {
            server.setId(UUID.nameUUIDFromBytes(server.getUrl().getBytes(StandardCharsets.UTF_8)).toString());
        }
        return new HttpApplicationLink(new ApplicationId(server.getId()), server.getName(), URI.create(server.getUrl()));
    }

    /** Whether the user signs in to the remote application (JIRA's GET /rest/api/2/myself answers). */
    public boolean isAdminUserInRemoteApplication(URI url, String username, String password) throws ResponseException {
        // Any account that signs in counts, admin or not, unlike the library, whose check is for
        // administrator rights; a 401 also reaches StatusHandler as a status and so gives false.
        HttpApplicationLink remote = new HttpApplicationLink(new ApplicationId("remote"), url.toString(), url);
        return remote.request(Request.MethodType.GET, "rest/api/2/myself")
                .addBasicAuthentication(url.getHost(), username, password).execute(new StatusHandler()) == 200;
    }

    public void createReciprocalLink(URI remoteRpcUrl, URI localRpcUrl, String username, String password) {
    }

    public synchronized ApplicationLink createApplicationLink(ApplicationType type, ApplicationLinkDetails details) {
        JiraServerType server = AppConfig.getsConfig().getConfig().addNewJiraServer();
        server.setId(UUID.randomUUID().toString());
        server.setName(details.getName());
        server.setUrl(details.getRpcUrl().toString());
        save();
        return link(server);
    }

    public void configureAuthenticationForApplicationLink(ApplicationLink link, AuthenticationScenario scenario,
            String username, String password) {
    }

    public synchronized void deleteApplicationLink(ApplicationLink link) {
        JiraServerType[] servers = AppConfig.getsConfig().getConfig().getJiraServerArray();
        for (int i = 0; i < servers.length; i++) {
            if (link.getId().get().equals(servers[i].getId())) {
                AppConfig.getsConfig().getConfig().removeJiraServer(i);
                save();
                return;
            }
        }
    }

    private static void save() {
        try {
            AppConfig.getsConfig().saveConfig();
        } catch (IOException e) {
            throw new IllegalStateException("Could not save config.xml: " + e.getMessage(), e);
        }
    }

    public Iterable<EntityLink> getEntityLinks(Object entity, Class<? extends EntityType> type) {
        return Collections.emptyList();
    }

    /** A server answering JIRA's GET /rest/api/2/serverInfo is a JIRA. */
    public Manifest getManifest(URI url) throws ManifestNotFoundException {
        int status;
        try {
            HttpApplicationLink remote = new HttpApplicationLink(new ApplicationId("remote"), url.toString(), url);
            status = remote.request(Request.MethodType.GET, "rest/api/2/serverInfo")
                    .execute(new StatusHandler());
        } catch (ResponseException e) {
            throw new ManifestNotFoundException(e.getMessage(), e);
        }
        if (status != 200) {
            throw new ManifestNotFoundException("No manifest at " + url + ": " + status, null);
        }
        // The manifest holds only a type id, always jira, where the library reads the remote
        // application's own manifest with its id, name and version.
        return () -> new TypeId("jira");
    }

    public <T extends ApplicationType> T getApplicationType(Class<T> type) {
        return newInstance(type);
    }

    public <T extends EntityType> T getEntityType(Class<T> type) {
        return newInstance(type);
    }

    private static <T> T newInstance(Class<T> type) {
        try {
            return type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    private static class StatusHandler implements com.atlassian.applinks.api.ApplicationLinkResponseHandler<Integer> {
        public Integer credentialsRequired(com.atlassian.sal.api.net.Response response) {
            return response.getStatusCode();
        }

        public Integer handle(com.atlassian.sal.api.net.Response response) {
            return response.getStatusCode();
        }
    }
}
