package com.atlassian.fisheye.reports;

import com.atlassian.applinks.api.CredentialsRequiredException;
import com.atlassian.fisheye.jira.JiraIssue;
import com.atlassian.fisheye.jira.JiraIssueUtil;
import com.atlassian.fisheye.jira.JiraServer;
import com.atlassian.fisheye.jira.JiraServerService;
import com.atlassian.fisheye.jira.issue.JiraIssueService;
import com.atlassian.fisheye.jira.issue.QueryContext;
import com.atlassian.fisheye.jira.issue.QueryContextImpl;
import com.atlassian.fisheye.jira.issue.RemoteExceptionHandler;
import com.atlassian.util.concurrent.LazyReference;
import com.evbevex.fisheye.config.RepositoryManager;
import com.evbevex.fisheye.config.SpringContext;
import com.evbevex.fisheye.rep.ChangeSet;
import com.evbevex.fisheye.rep.RepositoryHandle;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import java.lang.ref.Reference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Service to query JiraIssues based on a set of Changesets.
 *
 */
public class JiraQueryService
{
    /**
     * Mutable result holder. The getters return the live collections, which getJirasFor fills in
     * place.
     */
    public static class JiraIssueList
    {
        private final List<JiraIssue> issues = new LinkedList<JiraIssue>();
        /**
         * ArrayListMultimap keeps duplicate pairs, so a changeset appearing twice in the revset is
         * listed twice under its issue.
         */
        private final Multimap<String, String> issueToChangeSets = ArrayListMultimap.create();
        private final Multimap<String, String> changeSetToIssues = ArrayListMultimap.create();
        private final List<ChangeSet> changeSetsWithNoIssues = new LinkedList<ChangeSet>();
        /**
         * One exception is kept per server; a later failure on the same server replaces the
         * earlier one.
         */
        private final Map<JiraServer, Exception> exceptions = new HashMap<JiraServer, Exception>();
        private final Map<JiraServer, CredentialsRequiredException> credentialsRequiresExceptions = new HashMap<JiraServer, CredentialsRequiredException>();

        /**
         * Provides a list of all the quered JiraIssues
         */
        public List<JiraIssue> getIssues()
        {
            return issues;
        }

        /**
         * Provides a map of JiraIssue keys to a List of changeset ids
         * @return a Multimap of JiraIssue keys to a List of changeset ids
         * @see #getIssues()
         */
        public Multimap<String, String> getIssueToChangeSets()
        {
            return issueToChangeSets;
        }

        /**
         * Provides a map of changeset id to a List of JiraIssue keys
         * @return a Multimap of changeset id to a List of JiraIssue keys
         * @see #getIssues()
         */
        public Multimap<String, String> getChangeSetToIssues()
        {
            return changeSetToIssues;
        }

        /**
         * If the provided changesets have no issues linked in them, they are returned in this List.
         * @return the changesets with no JIRA issues associated.
         */
        public List<ChangeSet> getChangeSetsWithNoIssues()
        {
            return changeSetsWithNoIssues;
        }

        /**
         * Retrieve JIRA issues associated with the passed changeset id
         * @param csid
         * @return the list of JIRA issues associated with the changeset
         */
        public List<JiraIssue> getIssuesByCsId(String csid)
        {
            // Guava's Multimap.get returns an empty collection, not null, for an id with no
            // entries, so such an id yields an empty list.
            Collection<String> issueKeys = changeSetToIssues.get(csid);
            if (issueKeys == null)
            {
                return null;
            }
            List<JiraIssue> result = new ArrayList<JiraIssue>();
            // Issues come back in the order of the changeset's keys. Keys whose issue was not
            // fetched are skipped.
            for (String key : issueKeys)
            {
                for (JiraIssue issue : issues)
                {
                    if (issue.getKey().equals(key))
                    {
                        result.add(issue);
                        break;
                    }
                }
            }
            return result;
        }

        /**
         * Collection of exceptions that occurred when getting the jira issues
         * @return a Map of a JiraServer to the exception that failed.
         */
        public Map<JiraServer, Exception> getExceptions()
        {
            return exceptions;
        }

        /**
         * Collection of credentialRequired Exceptions that occurred when getting the jira issues
         * @return a Map of a JiraServer to the exception that failed.
         */
        public Map<JiraServer, CredentialsRequiredException> getCredentialsRequiresExceptions()
        {
            return credentialsRequiresExceptions;
        }
    }
    /**
     * The Spring lookup runs on the first get() and its result is then reused.
     */
    private final Reference<JiraIssueService> jiraIssueService = new LazyReference<JiraIssueService>()
    {
        @Override
        protected JiraIssueService create() throws Exception
        {
            return SpringContext.getComponentByClass(JiraIssueService.class);
        }
    };

    private final Reference<JiraServerService> jiraServerService;
    private final RepositoryManager repositoryManager;

    @Autowired
    public JiraQueryService(RepositoryManager repositoryManager)
    {
        this.repositoryManager = repositoryManager;
        jiraServerService = new LazyReference<JiraServerService>()
        {
            @Override
            protected JiraServerService create() throws Exception
            {
                return SpringContext.getComponentByClass(JiraServerService.class);
            }
        };
    }

    /**
     * Returns a JiraIssueList containing JiraIssue data related to the provided revset.
     * The JiraIssueList can be used to retrieve JiraIssues by key, and also by changeset.
     * @param revset a list of changesets
     * @return the data related to the JIRA issues for a changeset
     */
    public JiraIssueList getJirasFor(List<ChangeSet> revset)
    {
        // Returning here also keeps the get(0) below from running on an empty list.
        if (revset.isEmpty())
        {
            return new JiraIssueList(); // We didn't find any issues!
        }

        final JiraIssueList result = new JiraIssueList();

        // make sure this respects the Crowd app and Jira app that have been configured for this repository
        final String repName = revset.get(0).getRepName();
        final RepositoryHandle repositoryHandle = repositoryManager.getRepository(repName);

        // get all of the JIRA keys
        Set<String> issueKeys = new HashSet<String>();
        for (ChangeSet changeSet : revset)
        {
            List<String> jiraKeysFromCS = JiraIssueUtil.getJiraKeysFromString(changeSet.getComment());
            // A null and an empty key list are both treated as "no issues".
            if (jiraKeysFromCS == null || jiraKeysFromCS.isEmpty())
            {
                result.getChangeSetsWithNoIssues().add(changeSet);
                continue;
            } // else
            for (String issueKey : jiraKeysFromCS)
            {
                result.getChangeSetToIssues().put(changeSet.getId(), issueKey);
                result.getIssueToChangeSets().put(issueKey, changeSet.getId());
                issueKeys.add(issueKey);
            }
        }

        // Collects per-server failures into the result so the loop over keys carries on.
        RemoteExceptionHandler exceptionHandler = new RemoteExceptionHandler()
        {
            public void acceptCredentialsRequired(JiraServer jiraServer, CredentialsRequiredException cre)
            {
                result.getCredentialsRequiresExceptions().put(jiraServer, cre);
            }

            public void acceptException(JiraServer jiraServer, Exception e)
            {
                result.getExceptions().put(jiraServer, e);
            }
        };

        // fetch information about these JIRA issues for those to which the user (or anonymous) has access
        QueryContextImpl.Builder builder = QueryContextImpl.Builder.newInstance(jiraServerService.get())
                .repository(repositoryHandle);

        QueryContext queryContext = builder.build();
        for (String issueKey : issueKeys)
        {
            JiraIssue jiraIssue = jiraIssueService.get().getJiraIssue(issueKey, queryContext, exceptionHandler);
            // Keys for which no issue is returned stay in both multimaps but are absent from
            // getIssues().
            if (jiraIssue != null)
            {
                result.getIssues().add(jiraIssue);
            }
        }

        return result;
    }

}
