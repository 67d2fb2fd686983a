// Stand-in for the maker's application links library: a JIRA project as a linked entity.
package com.atlassian.applinks.api.application.jira;

import com.atlassian.applinks.api.EntityType;

public class JiraProjectEntityType implements EntityType {
}
