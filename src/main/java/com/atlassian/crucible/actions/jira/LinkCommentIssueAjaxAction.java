/*
 * Links a review comment to a subtask under the issue-tracker issue that the comment's review is
 * linked to. The caller sets summary and assignee before execute runs. execute checks permission,
 * the parent link and the summary, then loads the comment. If the comment has no issue key yet, it
 * builds a description, creates the subtask under the parent and stores the new key on the comment
 * inside a transaction. Otherwise it fetches the already linked issue. After execute, getKey,
 * getStatus and the URL report the outcome.
 */
package com.atlassian.crucible.actions.jira;

import com.atlassian.applinks.api.CredentialsRequiredException;
import com.atlassian.crucible.configuration.metrics.FieldDefinition;
import com.atlassian.fisheye.jira.JiraIssue;
import com.atlassian.fisheye.jira.RemoteJiraException;
import com.evbevex.crucible.model.Comment;
import com.evbevex.crucible.model.CustomField;
import com.evbevex.crucible.model.FRXComment;
import com.evbevex.crucible.model.InlineComment;
import com.evbevex.crucible.model.InlineCommentRevisionDetail;
import com.evbevex.crucible.model.Principal;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.logging.Logs;

import java.io.IOException;
import java.util.Comparator;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;

public class LinkCommentIssueAjaxAction extends BaseCommentIssueAjaxAction
{
    /**
     * Orders entries by field label; inside a TreeSet, two entries with equal labels compare as 0,
     * so only the first one added is kept.
     */
    private static final Comparator<Map.Entry<FieldDefinition, CustomField>> CUSTOM_FIELD_ENTRY_COMPARATOR = new Comparator<Map.Entry<FieldDefinition, CustomField>>()
    {
        @Override
        public int compare(Map.Entry<FieldDefinition, CustomField> first, Map.Entry<FieldDefinition, CustomField> second)
        {
            return first.getKey().getLabel().compareTo(second.getKey().getLabel());
        }
    };

    /**
     * Set by execute; getKey and getStatus read it and the issue afterwards, so both stay unset
     * when validation fails early.
     */
    private Comment comment;
    
    private JiraIssue jiraIssue;
    private String summary;
    private String assignee;

    public LinkCommentIssueAjaxAction()
    {
        super();
    }
    
    public String getKey()
    {
        // Returns the literal "error" when execute returned before loading the comment, for
        // example on a failed permission or summary check.
        return comment == null ? "error" : comment.getJiraIssueKey();
    }
    
    public String getStatus()
    {
        return jiraIssue == null ? null : jiraIssue.getStatus().getName();
    }

    @Override
    public String execute() throws Exception
    {
        // Checks run cheapest first: permission, then parent link, then summary, and only then the
        // database lookup for the comment.
        if (!isAllowed())
            return error("Subtask not created - only review participants can create subtasks from comments.");
        if (StringUtils.isEmpty(getReview().getJiraIssueKey()))
            return error("Subtask not created - parent review " + getReview().getPermaId() + " is not linked to a JIRA.");
        if (StringUtils.isEmpty(summary))
            return error("Subtask not created - issue summary must not be blank.");

        comment = commentManager.getById(getCommentId());
        if (comment == null)
            return error("Subtask not created - couldn't find comment for id '"+getCommentId()+"'");

        // An empty key means the comment is not yet linked, so a subtask is created; otherwise the
        // existing issue is only looked up.
        if (StringUtils.isEmpty(comment.getJiraIssueKey()))
        {
            try
            {
                // The remote subtask is created before the transaction opens, so a failure here
                // leaves the comment unchanged.
                jiraIssue = createSubtaskForComment(getPrincipal(), getReview().getJiraIssueKey(), comment);
                beginTx();

                try
                {
                    comment.setJiraIssueKey(jiraIssue.getKey());
                    commitTx();
                    setUrl(jiraIssue.getJiraServer().getApplicationLink().getDisplayUrl().toASCIIString());
                }
                finally
                {
                    // Rolls back when commitTx was not reached, e.g. when setJiraIssueKey throws;
                    // that exception then reaches the outer catch.
                    rollbackTxIfNotCommited();
                }
            }
            catch(Exception e)
            {
                // Catches every exception from creation, the transaction and setUrl, and logs it
                // with its stack trace.
                String message = "Error creating subtask in JIRA: " + e.getMessage();
                Logs.APP_LOG.warn(message, e);
                return error(message);
            }
        }
        else
        {
            try
            {
                // Only RemoteJiraException is caught on this path; any other exception propagates
                // out of execute.
                jiraIssue = jiraIssueService.getJiraIssueAggregateExceptions(comment.getJiraIssueKey(), getQueryContext());
                setUrl(jiraIssue.getJiraServer().getApplicationLink().getDisplayUrl().toASCIIString());

            } catch (RemoteJiraException e)
            {
                String message = String.format("Cannot find subtask %s in JIRA: %s", 
                    comment.getJiraIssueKey(), e.getMessage());
                Logs.APP_LOG.warn(message);
                return error(message);
            }
        }

        return "success";
    }

    /**
     * Looks up the parent issue first and creates the subtask on it; a null or empty assignee is
     * passed as "".
     */
    private JiraIssue createSubtaskForComment(Principal principal, String parentKey, Comment comment) throws CredentialsRequiredException, IOException, RemoteJiraException
    {
        String subtaskDescription = formatSubtaskDescription(comment, principal);

        JiraIssue result = jiraIssueService.getJiraIssueAggregateExceptions(parentKey, getQueryContext());
        return result.createSubtask(StringUtils.defaultIfEmpty(getAssignee(), ""), getSummary(), subtaskDescription);
    }

    private String formatSubtaskDescription(final Comment comment, final Principal principal)
    {
        String type = comment.isDefectRaised() ? "defect" : "comment";
        String url = AppConfig.getsConfig().getSiteURL() + "/cru/" + getReview().getPermaId() + "#c" + comment.getId();
        // Compares user names, not display names; this is empty when the logged-in principal wrote
        // the comment.
        String authorIfNotLoggedInUser = principal.getUserName().equals(comment.getUser().getUsername())  ? "" : comment.getUser().getDisplayName() + "'s ";
        StringBuilder customFields = new StringBuilder();

        for (Map.Entry<FieldDefinition, CustomField> field : getSortedCustomFieldSet(comment))
        {
            customFields.append(field.getKey().getLabel()).append(": ").append(field.getValue().getHrValue()).append("\n");
        }

        // Adds a blank line after the field block only when at least one field was written.
        if (customFields.length() > 0)
        {
            customFields.append("\n");
        }

        String commentLocation = "";
        if (comment.isRevision())
        {
            final InlineComment inlineComment = comment.getInlineComment();

            if (inlineComment != null)
            {
                String lineRange = null;
                // Keeps a line range only when every revision detail has the same one. The first
                // mismatch clears it, and no details at all also leave it null; both cases fall
                // back to the bare file name.
                for (InlineCommentRevisionDetail detail : inlineComment.getDetails())
                {
                    if (lineRange == null)
                    {
                        lineRange = detail.getLineRange();
                    }

                    else if (!lineRange.equals(detail.getLineRange()))
                    {
                        lineRange = null;
                        break;
                    }

                }

                if (lineRange != null)
                {
                    // A "-" marks a span such as "10-12", which gives "lines"; a single number
                    // such as "7" gives "line".
                    final String plural = lineRange.contains("-")? "lines" : "line";
                    commentLocation = String.format(" on %s %s %s", inlineComment.getFrx().getFileRevision().getFileName(),
                            plural, lineRange);
                }

                else
                {
                    commentLocation = " on " + inlineComment.getFrx().getFileRevision().getFileName();
                }
            }

            else
            {
                // A revision comment with no inline part is treated as file-level; if it has no
                // FRX comment either, no location is added.
                final FRXComment frxComment = comment.getFrxComment();

                if (frxComment != null)
                {
                    commentLocation = " on " + frxComment.getFrx().getFileRevision().getFileName();
                }
            }
        }

        return String.format("%sCreated by %s from %sCrucible %s%s %s :\n\n%s",
                customFields.toString(),
                principal.getDisplayName(),
                authorIfNotLoggedInUser,
                type,
                commentLocation, url,
                comment.getMessage()
        );
    }

    /**
     * Drops entries whose value is null and returns the rest sorted by label through the shared
     * comparator.
     */
    private SortedSet<Map.Entry<FieldDefinition, CustomField>> getSortedCustomFieldSet(final Comment comment)
    {
        final SortedSet<Map.Entry<FieldDefinition, CustomField>> fields = new TreeSet<Map.Entry<FieldDefinition, CustomField>>(CUSTOM_FIELD_ENTRY_COMPARATOR);

        for (Map.Entry<FieldDefinition, CustomField> e : comment.getAllMappedFieldSet())
        {
            if (e.getValue() != null)
            {
                fields.add(e);
            }
        }
        return fields;
    }

    public String getSummary()
    {
        return summary;
    }

    public void setSummary(String summary)
    {
        this.summary = summary;
    }

    public String getAssignee()
    {
        return assignee;
    }

    public void setAssignee(String assignee)
    {
        this.assignee = assignee;
    }
}
