package com.atlassian.fisheye.jira;

import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.config1.JiraServerType;

import java.util.ArrayList;
import java.util.List;

/**
 * The JIRA servers of config.xml.
 */
public class JiraServerService {
    public List<JiraServer> getJiraServers() {
        List<JiraServer> servers = new ArrayList<JiraServer>();
        for (JiraServerType server : AppConfig.getsConfig().getConfig().getJiraServerArray()) {
            servers.add(new JiraServer(server.getName(), server.getUrl()));
        }
        return servers;
    }
}
