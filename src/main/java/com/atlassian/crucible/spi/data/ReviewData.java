/*
 * Mutable bean for one review. It covers the perm id and earlier ids, project, name, description,
 * people, summary, state, type, join setting, parent review, dates, metrics version and an
 * optional JIRA issue key. It can be filled by setters, by the short constructor used when
 * creating a review, or by the nested Builder. The Builder writes into one working instance and,
 * on build, copies it through the protected copy constructor. DetailedReviewData reuses this
 * Builder and copy constructor with its own working instance, so both must be kept in step when a
 * field is added.
 */
package com.atlassian.crucible.spi.data;

import com.atlassian.crucible.spi.PermId;

import java.util.Date;
import java.util.Set;

/**
 * A review as the services hand it out and take it in (to create one: its project, name, author, ...).
 */
public class ReviewData {
    public enum ReviewType {
        REVIEW, SNIPPET
    }

    public enum State {
        Draft, Approval, Review, Summarize, Closed, Dead, Rejected, Unknown, OpenSnippet, ClosedSnippet
    }

    /**
     * Null until set; the builder takes a string and wraps it.
     */
    private PermId<ReviewData> permaId;
    /**
     * Plain strings, unlike permaId.
     */
    private Set<String> permaIdHistory;
    private String projectKey;
    private String name;
    private String description;
    private UserData author;
    private UserData moderator;
    private UserData creator;
    private String summary;
    private State state;
    private ReviewType type;
    /**
     * Boxed, so null can mean not set, distinct from false.
     */
    private Boolean allowReviewersToJoin;
    private PermId<ReviewData> parentReview;
    private Date createDate;
    private Date closeDate;
    private Date dueDate;
    private Date reminderDate;
    /**
     * Boxed and may be null.
     */
    private Integer metricsVersion;
    /**
     * Holds at most one key; getLinkedIssues derives its set from this field alone.
     */
    private String jiraIssueKey;

    /**
     * Leaves every field null; this is the state the Builder starts from.
     */
    public ReviewData() {
    }

    /**
     * Fills only the five fields needed to create a review; the rest, including perm id, state and
     * dates, stay null.
     */
    public ReviewData(String projectKey, String name, String description, UserData author, UserData moderator) {
        this.projectKey = projectKey;
        this.name = name;
        this.description = description;
        this.author = author;
        this.moderator = moderator;
    }

    /** Copies the fields of another review data. */
    protected ReviewData(ReviewData other) {
        // Shallow copy: referenced objects such as dates, users and the history set are shared.
        // Every field must be listed here, or build drops it.
        this.permaId = other.permaId;
        this.permaIdHistory = other.permaIdHistory;
        this.projectKey = other.projectKey;
        this.name = other.name;
        this.description = other.description;
        this.author = other.author;
        this.moderator = other.moderator;
        this.creator = other.creator;
        this.summary = other.summary;
        this.state = other.state;
        this.type = other.type;
        this.allowReviewersToJoin = other.allowReviewersToJoin;
        this.parentReview = other.parentReview;
        this.createDate = other.createDate;
        this.closeDate = other.closeDate;
        this.dueDate = other.dueDate;
        this.reminderDate = other.reminderDate;
        this.metricsVersion = other.metricsVersion;
        this.jiraIssueKey = other.jiraIssueKey;
    }

    public PermId<ReviewData> getPermaId() {
        return permaId;
    }

    /**
     * Takes a PermId directly, while the builder's setPermaId takes a string.
     */
    public void setPermaId(PermId<ReviewData> permaId) {
        this.permaId = permaId;
    }

    public Set<String> getPermaIdHistory() {
        return permaIdHistory;
    }

    public void setPermaIdHistory(Set<String> permaIdHistory) {
        this.permaIdHistory = permaIdHistory;
    }

    public String getProjectKey() {
        return projectKey;
    }

    public void setProjectKey(String projectKey) {
        this.projectKey = projectKey;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public UserData getAuthor() {
        return author;
    }

    public void setAuthor(UserData author) {
        this.author = author;
    }

    public UserData getModerator() {
        return moderator;
    }

    public void setModerator(UserData moderator) {
        this.moderator = moderator;
    }

    public UserData getCreator() {
        return creator;
    }

    public void setCreator(UserData creator) {
        this.creator = creator;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    public ReviewType getType() {
        return type;
    }

    public void setType(ReviewType type) {
        this.type = type;
    }

    /**
     * Returns the boxed value, which is null when never set, so unboxing it in a condition would
     * throw.
     */
    public Boolean isAllowReviewersToJoin() {
        return allowReviewersToJoin;
    }

    public void setAllowReviewersToJoin(Boolean allowReviewersToJoin) {
        this.allowReviewersToJoin = allowReviewersToJoin;
    }

    public PermId<ReviewData> getParentReview() {
        return parentReview;
    }

    public void setParentReview(PermId<ReviewData> parentReview) {
        this.parentReview = parentReview;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    public Date getCloseDate() {
        return closeDate;
    }

    public void setCloseDate(Date closeDate) {
        this.closeDate = closeDate;
    }

    public Date getDueDate() {
        return dueDate;
    }

    public void setDueDate(Date dueDate) {
        this.dueDate = dueDate;
    }

    public Date getReminderDate() {
        return reminderDate;
    }

    public void setReminderDate(Date reminderDate) {
        this.reminderDate = reminderDate;
    }

    public Integer getMetricsVersion() {
        return metricsVersion;
    }

    public void setMetricsVersion(Integer metricsVersion) {
        this.metricsVersion = metricsVersion;
    }

    /** The keys of the JIRA issues the review is linked to: its JIRA issue, if any. */
    public java.util.Set<String> getLinkedIssues() {
        // Returns an immutable set either way: a null key gives the empty set, and a key gives a
        // one-element set holding it. Callers cannot add to the result.
        return jiraIssueKey == null ? java.util.Collections.<String>emptySet() : java.util.Collections.singleton(jiraIssueKey);
    }

    /**
     * The raw key that getLinkedIssues wraps.
     */
    public String getJiraIssueKey() {
        return jiraIssueKey;
    }

    public void setJiraIssueKey(String jiraIssueKey) {
        this.jiraIssueKey = jiraIssueKey;
    }

    /** Builds review data; subclasses build richer ones. */
    public static class Builder {
        /**
         * Protected so a subclass builder can reach and cast its own working instance; it is the
         * same object for the builder's whole life.
         */
        protected final ReviewData data;

        public Builder() {
            this(new ReviewData());
        }

        /**
         * Lets a subclass supply a working instance of its own type, which its builder then casts
         * back.
         */
        protected Builder(ReviewData data) {
            this.data = data;
        }

        /**
         * Wraps the string in a PermId, keeping null as null. For example, "CR-12" becomes a
         * PermId whose toString is "CR-12".
         */
        public Builder setPermaId(String permaId) {
            data.permaId = permaId == null ? null : new PermId<ReviewData>(permaId);
            return this;
        }

        /**
         * Stored by reference, and the copy made by build shares the same set.
         */
        public Builder setPermaIdHistory(Set<String> permaIdHistory) {
            data.permaIdHistory = permaIdHistory;
            return this;
        }

        public Builder setProjectKey(String projectKey) {
            data.projectKey = projectKey;
            return this;
        }

        public Builder setName(String name) {
            data.name = name;
            return this;
        }

        public Builder setDescription(String description) {
            data.description = description;
            return this;
        }

        public Builder setAuthor(UserData author) {
            data.author = author;
            return this;
        }

        public Builder setModerator(UserData moderator) {
            data.moderator = moderator;
            return this;
        }

        public Builder setCreator(UserData creator) {
            data.creator = creator;
            return this;
        }

        public Builder setSummary(String summary) {
            data.summary = summary;
            return this;
        }

        public Builder setState(State state) {
            data.state = state;
            return this;
        }

        public Builder setType(ReviewType type) {
            data.type = type;
            return this;
        }

        public Builder setAllowReviewersToJoin(Boolean allowReviewersToJoin) {
            data.allowReviewersToJoin = allowReviewersToJoin;
            return this;
        }

        /**
         * Takes a PermId as is, unlike setPermaId, which takes a string.
         */
        public Builder setParentReview(PermId<ReviewData> parentReview) {
            data.parentReview = parentReview;
            return this;
        }

        public Builder setCreateDate(Date createDate) {
            data.createDate = createDate;
            return this;
        }

        public Builder setCloseDate(Date closeDate) {
            data.closeDate = closeDate;
            return this;
        }

        public Builder setDueDate(Date dueDate) {
            data.dueDate = dueDate;
            return this;
        }

        public Builder setReminderDate(Date reminderDate) {
            data.reminderDate = reminderDate;
            return this;
        }

        public Builder setMetricsVersion(Integer metricsVersion) {
            data.metricsVersion = metricsVersion;
            return this;
        }

        public Builder setJiraIssueKey(String jiraIssueKey) {
            data.jiraIssueKey = jiraIssueKey;
            return this;
        }

        /**
         * Returns a copy, so later setter calls on this builder leave an already built review
         * alone, and each call yields a new object. Subclasses override this to copy their extra
         * fields.
         */
        public ReviewData build() {
            return new ReviewData(data);
        }
    }
}
