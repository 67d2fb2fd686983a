package com.atlassian.crucible.plugins.ril.model;

import com.atlassian.crucible.plugins.ril.rest.JiraRestResource;
import com.atlassian.fisheye.jira.JiraIssue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The JIRA issues of a review's comments: those read, the servers that want credentials, and the issues the user
 * may not see or that could not be read (key to browse link).
 */
@XmlRootElement
public class JiraIssueSummary {
    @XmlElement
    public Map<String, JiraIssueDetails> issues;
    @XmlElement
    public List<JiraRestResource.CredentialsRequired> credentialsRequired;
    @XmlElement
    public Map<String, String> notPermitted;
    @XmlElement
    public Map<String, String> errored;

    public JiraIssueSummary(Map<String, JiraIssueDetails> issues, Collection<JiraRestResource.CredentialsRequired> credentialsRequired,
            Map<String, String> notPermitted, Map<String, String> errored) {
        this.issues = issues;
        // Copied into a new list, so later changes to the collection passed in do not show here.
        // The maps are kept as given, not copied.
        this.credentialsRequired = new ArrayList<JiraRestResource.CredentialsRequired>(credentialsRequired);
        this.notPermitted = notPermitted;
        this.errored = errored;
    }

    /** An issue as the summary shows it. */
    @XmlRootElement
    public static class JiraIssueDetails {
        @XmlElement
        public String key;
        @XmlElement
        public String status;
        @XmlElement
        public String assignee;
        @XmlElement
        public String url;

        /**
         * Copies the shown fields, so the summary does not hold on to the JiraIssue.
         */
        public JiraIssueDetails(JiraIssue issue) {
            key = issue.getKey();
            status = issue.getStatus().getName();
            // An issue with no assignee leaves assignee null.
            assignee = issue.getAssignee() == null ? null : issue.getAssignee().getDisplayName();
            url = issue.getDisplayUrl();
        }
    }
}
