package com.atlassian.fisheye.jira.issue;

import com.atlassian.fisheye.jira.JiraServer;
import com.atlassian.fisheye.jira.JiraServerService;
import com.evbevex.crucible.model.Project;
import com.evbevex.fisheye.rep.RepositoryHandle;

import java.util.List;

/**
 * The JIRA servers of a query: those of config.xml, each serving every repository.
 */
public class QueryContextImpl implements QueryContext {
    private final List<JiraServer> jiraServers;

    private QueryContextImpl(List<JiraServer> jiraServers) {
        this.jiraServers = jiraServers;
    }

    public List<JiraServer> getJiraServers() {
        return jiraServers;
    }

    public static class Builder {
        private final JiraServerService jiraServerService;

        private Builder(JiraServerService jiraServerService) {
            this.jiraServerService = jiraServerService;
        }

        public static Builder newInstance(JiraServerService jiraServerService) {
            return new Builder(jiraServerService);
        }

        /** The repository the query is for. */
        public Builder repository(RepositoryHandle repository) {
            // The repository doesn't narrow the servers; build always returns them all.
            return this;
        }

        /** The review project the query is for; each server serves every project. */
        public Builder project(Project project) {
            // The project changes nothing either.
            return this;
        }

        public QueryContext build() {
            // The servers are read at build time, so a context doesn't see links added later.
            return new QueryContextImpl(jiraServerService.getJiraServers());
        }
    }
}
