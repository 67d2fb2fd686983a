/*
 * Provides the ways to create CommentData for general comments and replies. There is a short
 * public constructor for a new message with a draft flag and a package-private full constructor.
 * There is also a Builder whose setters fill its fields and whose build passes them all to that
 * constructor. Builder fields left unset stay null or false. The base constructor then supplies an
 * empty replies list and metrics map and keeps a null perm id as null.
 */
package com.atlassian.crucible.spi.data;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * A general comment of a review, or a reply.
 */
public class GeneralCommentData extends CommentData {
    public GeneralCommentData(String message, boolean draft) {
        // Every other field is null or false; passing null for replies and metrics makes the base
        // constructor create empty collections.
        this(message, null, draft, false, false, false, null, null, null, null, null, null, null);
    }

    /**
     * Package-private, so code outside this package goes through the Builder or the short
     * constructor.
     */
    GeneralCommentData(String message, String messageAsHtml, boolean draft, boolean deleted, boolean defectRaised,
                       boolean defectApproved, Status readStatus, UserData user, Date createDate, String permaId,
                       List<GeneralCommentData> replies, Map<String, CustomFieldData> metrics, String parentCommentId) {
        super(message, messageAsHtml, draft, deleted, defectRaised, defectApproved, readStatus, user, createDate, permaId,
                replies, metrics, parentCommentId);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private String message;
        private String messageAsHtml;
        private boolean draft;
        private boolean deleted;
        private boolean defectRaised;
        private boolean defectApproved;
        private Status readStatus;
        private UserData user;
        private Date createDate;
        private String permaId;
        private List<GeneralCommentData> replies;
        private Map<String, CustomFieldData> metrics;
        /**
         * The builder calls this parentCommentPermId, but build passes it into the base class's
         * parentCommentId.
         */
        private String parentCommentPermId;

        public Builder setMessage(String message) { this.message = message; return this; }
        public Builder setMessageAsHtml(String messageAsHtml) { this.messageAsHtml = messageAsHtml; return this; }
        public Builder setDraft(boolean draft) { this.draft = draft; return this; }
        public Builder setDeleted(boolean deleted) { this.deleted = deleted; return this; }
        public Builder setDefectRaised(boolean defectRaised) { this.defectRaised = defectRaised; return this; }
        public Builder setDefectApproved(boolean defectApproved) { this.defectApproved = defectApproved; return this; }
        public Builder setReadStatus(Status readStatus) { this.readStatus = readStatus; return this; }
        public Builder setUser(UserData user) { this.user = user; return this; }
        public Builder setCreateDate(Date createDate) { this.createDate = createDate; return this; }
        public Builder setPermaId(String permaId) { this.permaId = permaId; return this; }
        public Builder setReplies(List<GeneralCommentData> replies) { this.replies = replies; return this; }
        public Builder setMetrics(Map<String, CustomFieldData> metrics) { this.metrics = metrics; return this; }
        public Builder setParentCommentPermId(String parentCommentPermId) { this.parentCommentPermId = parentCommentPermId; return this; }

        /**
         * Each call creates a new comment from the current field values, and the builder keeps
         * those values. One builder can therefore produce several comments, and any replies list
         * or metrics map given to it is shared among them.
         */
        public GeneralCommentData build() {
            return new GeneralCommentData(message, messageAsHtml, draft, deleted, defectRaised, defectApproved, readStatus,
                    user, createDate, permaId, replies, metrics, parentCommentPermId);
        }
    }
}
