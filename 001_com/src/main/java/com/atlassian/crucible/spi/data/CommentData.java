package com.atlassian.crucible.spi.data;

import com.atlassian.crucible.spi.PermId;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A comment of a review as the services hand it out and take it in.
 */
public class CommentData {
    public enum ReadStatus { READ, UNREAD, LEAVE_UNREAD }

    private PermId<CommentData> permId;
    private String message;
    private UserData user;
    private boolean draft;
    private boolean deleted;
    private boolean defectRaised;
    private boolean defectApproved;
    private Date createDate;
    private ReadStatus readStatus;
    private PermId<CommentData> parentCommentId;
    private List<CommentData> replies = new ArrayList<CommentData>();

    public PermId<CommentData> getPermId() {
        return permId;
    }

    public void setPermId(PermId<CommentData> permId) {
        this.permId = permId;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public UserData getUser() {
        return user;
    }

    public void setUser(UserData user) {
        this.user = user;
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

    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    public ReadStatus getReadStatus() {
        return readStatus;
    }

    public void setReadStatus(ReadStatus readStatus) {
        this.readStatus = readStatus;
    }

    public PermId<CommentData> getParentCommentId() {
        return parentCommentId;
    }

    public void setParentCommentId(PermId<CommentData> parentCommentId) {
        this.parentCommentId = parentCommentId;
    }

    public List<CommentData> getReplies() {
        return replies;
    }

    public void setReplies(List<CommentData> replies) {
        this.replies = replies;
    }
}
