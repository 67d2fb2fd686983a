/*
 * Builds HTML fragments and status labels for a changeset report. briefCSName labels a changeset
 * by its first tag, as head of its branch, or by its display id, escaping each value through html.
 * Its head check may load child changesets through the DAO given at construction.
 * changesetStatusClass combines linked issues and reviews from the report models into a pass,
 * risky or fail state plus a comma-joined message.
 */
package com.atlassian.fisheye.reports.util;

import com.atlassian.crucible.spi.data.DetailedReviewData;
import com.atlassian.crucible.spi.data.ReviewData;
import com.atlassian.fisheye.jira.JiraIssue;
import com.atlassian.fisheye.reports.RevSetReportServlet;
import com.evbevex.fisheye.rep.ChangeSet;
import com.evbevex.fisheye.rep.FileRevision;
import com.evbevex.fisheye.rep.impl.CommonChangeSetDAO;
import com.evbevex.fisheye.util.Pair;
import org.apache.commons.lang3.StringEscapeUtils;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class Formatter {
    /**
     * May be null, in which case briefCSName cannot inspect child changesets.
     */
    private final CommonChangeSetDAO<? extends FileRevision, ? extends ChangeSet, ?> csdao;
    private static final String PASS = "pass", FAIL = "fail", RISKY = "risky";

    public Formatter(CommonChangeSetDAO<? extends FileRevision, ? extends ChangeSet, ?> csdao) {
        this.csdao = csdao;
    }

    /**
     * Formats a date for display.
     */
    public String formatDate(Date date, String format) {
        // A new formatter is built on each call, so no SimpleDateFormat instance is shared between
        // calls. Locale.US fixes the month and day names.
        SimpleDateFormat formatter = new SimpleDateFormat(format, Locale.US);
        return formatter.format(date);
    }

    /**
     * Returns a brief, human-readable form of the name of the changeset.
     */
    public String briefCSName(ChangeSet changeSet) {
        if (changeSet.getTags() != null && changeSet.getTags().size() > 0) {
            return "<span class=\"tag-lozenge highlight-lozenge\">" + html(changeSet.getTags().iterator().next()) + "</span>";

        } else if (changeSet.getChildren() == null || changeSet.getChildren().size() == 0) {
            return "head of <span class=\"icon-branch\">" + html(changeSet.getBranch()) + "</span>";

        } else if (csdao != null) {
            // A changeset with children is still the head unless some child lies on the same
            // branch. Each child is fetched from the DAO to check this.
            boolean ishead = true;
            for (String childId : changeSet.getChildren()) {
                ChangeSet child = csdao.getChangeSet(childId);
                for (String branch : child.getBranches()) {
                    if (branch.equals(changeSet.getBranch())) ishead = false;
                }
            }
            if (ishead) return "head of <span class=\"icon-branch\">" + html(changeSet.getBranch()) + "</span>";
        }
        // Reached when a child continues the branch, or when children exist but no DAO was given.
        return html(changeSet.getDisplayId());
    }

    /**
     * String.valueOf turns null into "null" before escaping, so a null value never throws here.
     */
    private static String html(Object value) {
        return StringEscapeUtils.escapeXml(String.valueOf(value));
    }

    /**
     * For example, one unclosed issue and no reviews gives ("fail", "1 outstanding issue, No
     * Review"). No issues and one closed review gives ("risky", "No Issue, All reviews closed").
     */
    public Pair<String, String> changesetStatusClass(ChangeSet changeSet, RevSetReportServlet.Models models) {

        String state = PASS;
        String message = "";
        String sep = "";

        List<JiraIssue> jiraIssues = models.getJiraIssueList().getIssuesByCsId(changeSet.getId());
        if (jiraIssues == null || jiraIssues.isEmpty()) {
            message += sep + "No Issue";
            sep = ", ";
            state = (state != FAIL ? RISKY : state); // does not overwrite FAIL
        } else {
            int pending = 0;
            for (JiraIssue jiraIssue : jiraIssues) {
                // An issue whose status name is not in the servlet's closed set counts as
                // outstanding.
                if (!RevSetReportServlet.closedIssueStates.contains(jiraIssue.getStatus().getName())) pending++;
            }
            message += sep + (pending == 0 ? "All Issues Resolved" :
                    pending + " outstanding issue" + (pending > 1 ? "s" : ""));
            sep = ", ";
            if (pending > 0) state = FAIL;  // this always overwrites RISKY
        }

        List<DetailedReviewData> reviewDataList = models.getReviewsByCsid().get(changeSet.getId());
        if (reviewDataList == null || reviewDataList.isEmpty()) {
            message += sep + "No Review";
            sep = ", ";
            state = (state != FAIL ? RISKY : state); // does not overwrite FAIL
        } else {
            int pending = 0;
            for (DetailedReviewData review : reviewDataList) {
                // A review in the approval, review or summarize state counts as outstanding.
                if (Arrays.asList(new ReviewData.State[]{
                        ReviewData.State.Approval, ReviewData.State.Review, ReviewData.State.Summarize}).
                        contains(review.getState())) pending++;

            }
            message += sep + (pending == 0 ? "All reviews closed" :
                    pending + " outstanding review" + (pending > 1 ? "s" : ""));
            if (pending > 0) state = FAIL;  // this always overwrites RISKY
        }
        return Pair.newInstance(state, message);
    }

    public String setAvatarSize(String avatarUrl, int size) {
        // Both the plain and the URL-encoded size parameter are rewritten; for example, size 32
        // turns "s=48" into "s=32". A URL without either form is returned unchanged.
        return avatarUrl.replace("s=48", "s=" + size).replace("s%3D48", "s%3D" + size);
    }
}
