// Stand-in for the maker's application links library: makes and removes application links.
package com.atlassian.applinks.spi.link;

import com.atlassian.applinks.api.ApplicationLink;
import com.atlassian.applinks.api.ApplicationLinkService;
import com.atlassian.applinks.api.ApplicationType;
import com.atlassian.applinks.spi.auth.AuthenticationConfigurationException;
import com.atlassian.applinks.spi.auth.AuthenticationScenario;
import com.atlassian.applinks.spi.manifest.ManifestNotFoundException;
import com.atlassian.sal.api.net.ResponseException;

import java.net.URI;

public interface MutatingApplicationLinkService extends ApplicationLinkService {
    boolean isAdminUserInRemoteApplication(URI url, String username, String password) throws ResponseException;

    void createReciprocalLink(URI remoteRpcUrl, URI localRpcUrl, String username, String password) throws ReciprocalActionException;

    ApplicationLink createApplicationLink(ApplicationType type, ApplicationLinkDetails details) throws ManifestNotFoundException;

    void configureAuthenticationForApplicationLink(ApplicationLink link, AuthenticationScenario scenario, String username,
            String password) throws AuthenticationConfigurationException;

    void deleteApplicationLink(ApplicationLink link);
}
