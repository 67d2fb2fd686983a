/*
 * Holds one review comment as a mutable bean: its text and HTML form, draft, deleted and defect
 * flags, read status, author, creation date, perm id, replies, metric values and parent id. Only
 * subclasses can call the protected constructor. That constructor turns the raw id string into a
 * PermId and replaces null replies and metrics with empty mutable collections. So those two
 * getters return non-null values unless a setter later stores null. Replies are themselves
 * GeneralCommentData, so a thread is a tree of this type.
 */
package com.atlassian.crucible.spi.data;

import com.atlassian.crucible.spi.PermId;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A comment of a review as the services hand it out and take it in: a general comment or one on a review item.
 */
public class CommentData {
    private String message;
    private String messageAsHtml;
    private boolean draft;
    private boolean deleted;
    private boolean defectRaised;
    private boolean defectApproved;
    /**
     * One of READ, UNREAD or LEAVE_UNREAD, or null when the constructor was given null.
     */
    private Status readStatus;
    private UserData user;
    private Date createDate;
    /**
     * Null when the constructor got a null id string.
     */
    private PermId<CommentData> permId;
    private List<GeneralCommentData> replies;
    private Map<String,CustomFieldData> metrics;
    /**
     * Kept as a plain string, unlike permId, so it is not wrapped or checked here.
     */
    private String parentCommentId;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getMessageAsHtml() {
        return messageAsHtml;
    }

    public void setMessageAsHtml(String messageAsHtml) {
        this.messageAsHtml = messageAsHtml;
    }

    public boolean isDraft() {
        return draft;
    }

    public void setDraft(boolean draft) {
        this.draft = draft;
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

    public Status getReadStatus() {
        return readStatus;
    }

    public void setReadStatus(Status readStatus) {
        this.readStatus = readStatus;
    }

    public UserData getUser() {
        return user;
    }

    public void setUser(UserData user) {
        this.user = user;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    public PermId<CommentData> getPermId() {
        return permId;
    }

    public void setPermId(PermId<CommentData> permId) {
        this.permId = permId;
    }

    public List<GeneralCommentData> getReplies() {
        return replies;
    }

    public void setReplies(List<GeneralCommentData> replies) {
        this.replies = replies;
    }

    public Map<String,CustomFieldData> getMetrics() {
        return metrics;
    }

    public void setMetrics(Map<String,CustomFieldData> metrics) {
        this.metrics = metrics;
    }

    public String getParentCommentId() {
        return parentCommentId;
    }

    public void setParentCommentId(String parentCommentId) {
        this.parentCommentId = parentCommentId;
    }

    public enum Status { READ, UNREAD, LEAVE_UNREAD }

    protected CommentData(String message, String messageAsHtml, boolean draft, boolean deleted, boolean defectRaised,
                          boolean defectApproved, Status readStatus, UserData user, Date createDate, String permaId,
                          List<GeneralCommentData> replies, Map<String, CustomFieldData> metrics, String parentCommentId) {
        this.message = message;
        this.messageAsHtml = messageAsHtml;
        this.draft = draft;
        this.deleted = deleted;
        this.defectRaised = defectRaised;
        this.defectApproved = defectApproved;
        this.readStatus = readStatus;
        this.user = user;
        this.createDate = createDate;
        // A null id stays null rather than becoming a PermId around null, because PermId's equals
        // and hashCode call methods on the id and would throw.
        this.permId = permaId == null ? null : new PermId<CommentData>(permaId);
        // Null becomes a fresh ArrayList so callers can add replies without a null check. A
        // non-null list is kept as the same object, so later changes by whoever passed it show
        // here too.
        this.replies = replies == null ? new ArrayList<GeneralCommentData>() : replies;
        // Same rule as replies: null becomes an empty HashMap, otherwise the caller's map is
        // shared rather than copied.
        this.metrics = metrics == null ? new HashMap<String, CustomFieldData>() : metrics;
        this.parentCommentId = parentCommentId;
    }
}
