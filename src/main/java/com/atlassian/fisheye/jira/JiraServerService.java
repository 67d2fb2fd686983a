/*
 * Lists and looks up the JIRA servers of this program, which are the application links of JIRA
 * type that the link service holds. Each call wraps links in new JiraServer objects and keeps no
 * state of its own beyond the injected link service.
 */
package com.atlassian.fisheye.jira;

import com.atlassian.applinks.api.ApplicationId;
import com.atlassian.applinks.api.ApplicationLink;
import com.atlassian.applinks.api.ApplicationLinkService;
import com.atlassian.applinks.api.TypeNotInstalledException;
import com.atlassian.applinks.api.application.jira.JiraApplicationType;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Resource;

/**
 * The JIRA servers: the JIRA application links (config.xml's {@code <jira-server>} elements).
 */
public class JiraServerService {
    @Resource
    private ApplicationLinkService applicationLinkService;

    public List<JiraServer> getJiraServers() {
        List<JiraServer> servers = new ArrayList<JiraServer>();
        // Only links of JIRA type are asked for; the list is new on each call and keeps the order
        // the link service gives.
        for (ApplicationLink link : applicationLinkService.getApplicationLinks(JiraApplicationType.class)) {
            servers.add(new JiraServer(link));
        }
        return servers;
    }

    /** The JIRA server of that application link, or null. */
    public JiraServer getJiraServer(ApplicationId id) {
        try {
            // Null comes back both when no link has this id and when the link's type is not
            // installed, so callers cannot tell the two apart.
            ApplicationLink link = applicationLinkService.getApplicationLink(id);
            return link == null ? null : new JiraServer(link);
        } catch (TypeNotInstalledException e) {
            return null;
        }
    }
}
