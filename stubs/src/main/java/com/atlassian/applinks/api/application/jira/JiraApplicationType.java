// Stand-in for the maker's application links library: JIRA as a kind of linked application.
package com.atlassian.applinks.api.application.jira;

import com.atlassian.applinks.api.ApplicationType;

public class JiraApplicationType implements ApplicationType {
}
