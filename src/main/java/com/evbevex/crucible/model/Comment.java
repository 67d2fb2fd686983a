package com.evbevex.crucible.model;

import com.atlassian.crucible.configuration.metrics.FieldDefinition;
import com.atlassian.crucible.configuration.metrics.MetricsManager;
import com.atlassian.crucible.spi.data.CommentResolutionStatus;
import com.atlassian.fecru.user.FecruUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A comment in a review: a general comment of the review, a comment on a review item (through FRXComment) or on
 * lines of it (through InlineComment), or a reply to another comment. Its replies are its comment list.
 */
public class Comment extends CommonListMixin {
    private Integer id;
    private Review review;
    private FecruUser user;
    private String message;
    private Long createDate;
    private Long updatedDate;
    private boolean draft;
    private boolean deleted;
    private boolean defectRaised;
    private boolean defectApproved;
    private String jiraIssueKey;
    private Comment replyToComment;
    private FRXComment frxComment;
    private InlineComment inlineComment;
    private Set<CommentReadStatus> readStatuses = new HashSet<CommentReadStatus>();
    private List<CommentResolution> resolutions = new ArrayList<CommentResolution>();

    Comment() {
    }

    public Comment(Review review, FecruUser user, String message, boolean draft) {
        this.review = review;
        this.user = user;
        this.message = message;
        this.draft = draft;
        this.createDate = System.currentTimeMillis();
        // A new comment counts as updated at creation, so updatedDate is never null for one made
        // here.
        this.updatedDate = createDate;
    }

    public Integer getId() {
        return id;
    }

    void setId(Integer id) {
        this.id = id;
    }

    /**
     * The comment's id as the services hand it out.
     */
    public String getPermaId() {
        // For example, id 42 gives "CMT:42"; before an id is assigned the result is "CMT:null".
        return "CMT:" + id;
    }

    public Review getReview() {
        return review;
    }

    void setReview(Review review) {
        this.review = review;
    }

    public FecruUser getUser() {
        return user;
    }

    void setUser(FecruUser user) {
        this.user = user;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Date getCreateDate() {
        return new Date(createDate);
    }

    Long getCreateDateTime() {
        return createDate;
    }

    void setCreateDateTime(Long createDate) {
        this.createDate = createDate;
    }

    public Date getUpdatedDate() {
        // Null-safe, unlike getCreateDate, which throws when createDate is null.
        return updatedDate == null ? null : new Date(updatedDate);
    }

    Long getUpdatedDateTime() {
        return updatedDate;
    }

    public void setUpdatedDateTime(Long updatedDate) {
        this.updatedDate = updatedDate;
    }

    public boolean isDraft() {
        return draft;
    }

    public void setDraft(boolean draft) {
        this.draft = draft;
    }

    public boolean getDraft() {
        return draft;
    }

    /**
     * Whether the user sees the comment: a deleted one nobody, a draft only its writer.
     */
    public boolean isVisible(FecruUser viewer) {
        // Deletion hides the comment from everyone; a draft shows only when its writer equals the
        // viewer, never to a null viewer.
        return !deleted && (!draft || user.equals(viewer));
    }

    /** Whether everyone sees the comment: it is posted and not deleted. */
    public boolean isVisibleToAll() {
        return !draft && !deleted;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public boolean isDefectRaised() {
        return defectRaised;
    }

    public void setDefectRaised(boolean defectRaised) {
        this.defectRaised = defectRaised;
    }

    public boolean isDefectApproved() {
        return defectApproved;
    }

    public void setDefectApproved(boolean defectApproved) {
        this.defectApproved = defectApproved;
    }

    public String getJiraIssueKey() {
        return jiraIssueKey;
    }

    public void setJiraIssueKey(String jiraIssueKey) {
        this.jiraIssueKey = jiraIssueKey;
    }

    /**
     * The comment this one replies to, or null.
     */
    public Comment getReplyToComment() {
        return replyToComment;
    }

    void setReplyToComment(Comment replyToComment) {
        this.replyToComment = replyToComment;
    }

    /**
     * Adds a reply to this comment.
     */
    @Override
    public void addComment(Comment reply) {
        // Sets the back-link first, so every reply added through this method points back to this
        // comment.
        reply.replyToComment = this;
        super.addComment(reply);
    }

    public List<Comment> getReplies() {
        // A read-only view of the live list, so it reflects replies added later.
        return Collections.unmodifiableList(getCommentList());
    }

    /**
     * The link to the review item, when this is a comment on one.
     */
    /** Whether the comment is on a file revision (a line or the whole file) rather than on the review. */
    public boolean isRevision() {
        return getInlineComment() != null || getFrxComment() != null;
    }

    public FRXComment getFrxComment() {
        return frxComment;
    }

    void setFrxComment(FRXComment frxComment) {
        this.frxComment = frxComment;
    }

    /**
     * The link to lines of a review item, when this is an inline comment.
     */
    public InlineComment getInlineComment() {
        return inlineComment;
    }

    void setInlineComment(InlineComment inlineComment) {
        this.inlineComment = inlineComment;
    }

    Set<CommentReadStatus> getReadStatuses() {
        return readStatuses;
    }

    void setReadStatuses(Set<CommentReadStatus> readStatuses) {
        this.readStatuses = readStatuses;
    }

    /**
     * Whether the user has read this comment: the writer has; anyone else has not until marked.
     */
    public CommentReadStatus.Status getReadStatusValue(FecruUser reader) {
        // A stored status wins, even for the writer. Without one, the writer gets READ, everyone
        // else including a null reader UNREAD.
        for (CommentReadStatus s : readStatuses) {
            if (s.getUser().equals(reader)) {
                return s.getStatus();
            }
        }
        return reader != null && reader.equals(user) ? CommentReadStatus.Status.READ : CommentReadStatus.Status.UNREAD;
    }

    public void setReadStatus(FecruUser reader, CommentReadStatus.Status status) {
        // At most one status per user: an existing entry is updated in place rather than a second
        // one added.
        for (CommentReadStatus s : readStatuses) {
            if (s.getUser().equals(reader)) {
                s.setStatus(status);
                return;
            }
        }
        readStatuses.add(new CommentReadStatus(this, reader, status));
    }

    /**
     * The latest change of the comment's resolution, or null if it needs none.
     */
    public CommentResolution getLastResolution() {
        // Resolutions are kept in the order added, so the last one is the current state.
        return resolutions.isEmpty() ? null : resolutions.get(resolutions.size() - 1);
    }

    public CommentResolutionStatus getLastResolutionStatus() {
        CommentResolution last = getLastResolution();
        return last == null ? null : last.getStatus();
    }

    public void addResolution(CommentResolution resolution) {
        resolutions.add(resolution);
    }

    /**
     * A comment without text and without replies.
     */
    boolean isEmpty() {
        // Blank means null, empty or whitespace only; any reply, even an empty one, keeps a
        // comment from counting as empty.
        return isBlank(message) && getComments().isEmpty();
    }

    /**
     * The metrics version of the comment's review.
     */
    @Override
    public Integer getMetricsVersion() {
        // A comment has no metrics version of its own; it follows its review and is null without
        // one.
        return review == null ? null : review.getMetricsVersion();
    }

    @Override
    public Map<String, FieldDefinition> getFieldDefinitions() {
        Integer version = getMetricsVersion();
        // Without a version there are no definitions, so getAllMappedFieldSet returns an empty
        // set.
        return version == null ? Collections.<String, FieldDefinition>emptyMap()
                : MetricsManager.INSTANCE.getConfig(version).getCommentFields();
    }
}
