// Stand-in for the maker's application links library: the application links of this server.
package com.atlassian.applinks.api;

public interface ApplicationLinkService {
    Iterable<ApplicationLink> getApplicationLinks(Class<? extends ApplicationType> type);

    /** The link of that id, or null. */
    ApplicationLink getApplicationLink(ApplicationId id) throws TypeNotInstalledException;
}
