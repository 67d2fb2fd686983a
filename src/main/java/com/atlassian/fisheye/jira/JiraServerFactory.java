package com.atlassian.fisheye.jira;

import com.atlassian.applinks.api.ApplicationLink;

/**
 * Makes the JIRA server of an application link.
 */
public class JiraServerFactory {
    public JiraServer getJiraServer(ApplicationLink applicationLink) {
        // Makes a new object on each call; it equals any other made from the same link.
        return new JiraServer(applicationLink);
    }
}
