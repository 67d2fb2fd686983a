/*
 * Holds what a source reports about one file revision; fields are filled only through Builder and
 * read through getters. A Builder writes into one instance, and build returns that same instance,
 * so setter calls after build still change it. fromFileRevision copies the commit details from a
 * repository FileRevision and derives the change flags, while the explicit setters cover the path,
 * revision, display name, link and directory flag it does not set. changeSetId is set only by
 * fromFileRevision.
 */
package com.evbevex.crucible.revision;

import com.evbevex.fisheye.rep.FileRevision;
import com.evbevex.fisheye.rep.RevInfoKey;

import java.util.Date;

/**
 * What a source tells of a file revision, from which a review's revision is made.
 */
public class FileRevisionInfo {
    private String path;
    private String revision;
    private String revisionDisplayName;
    private RevInfoKey diffRevision;
    private String author;
    private Date commitDate;
    private String commitComment;
    private String changeSetId;
    private String revisionLink;
    private boolean binary;
    private boolean directory;
    private boolean annotatable;
    private boolean added;
    private boolean deleted;
    private boolean modified;
    private boolean moved;
    private boolean copied;
    /**
     * Boxed counts, so null means the count was never set.
     */
    private Integer linesAdded;
    private Integer linesRemoved;
    private boolean oversize;

    /**
     * Each call gives a new builder wrapping a new, empty instance.
     */
    public static Builder builder() {
        return new Builder();
    }

    public String getPath() {
        return path;
    }

    public String getRevision() {
        return revision;
    }

    public String getRevisionDisplayName() {
        return revisionDisplayName;
    }

    /** The revision this one is compared with, null for none. */
    public RevInfoKey getDiffRevision() {
        return diffRevision;
    }

    public String getAuthor() {
        return author;
    }

    public Date getCommitDate() {
        return commitDate;
    }

    public String getCommitComment() {
        return commitComment;
    }

    public String getChangeSetId() {
        return changeSetId;
    }

    public String getRevisionLink() {
        return revisionLink;
    }

    public boolean isBinary() {
        return binary;
    }

    public boolean isDirectory() {
        return directory;
    }

    public boolean isAnnotatable() {
        return annotatable;
    }

    public boolean isAdded() {
        return added;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public boolean isModified() {
        return modified;
    }

    public boolean isMoved() {
        return moved;
    }

    public boolean isCopied() {
        return copied;
    }

    public Integer getLinesAdded() {
        return linesAdded;
    }

    public Integer getLinesRemoved() {
        return linesRemoved;
    }

    public boolean isOversize() {
        return oversize;
    }

    public static class Builder {
        private final FileRevisionInfo info = new FileRevisionInfo();

        public Builder setPath(String path) { info.path = path; return this; }
        public Builder setRevision(String revision) { info.revision = revision; return this; }
        public Builder setRevisionDisplayName(String name) { info.revisionDisplayName = name; return this; }
        public Builder setDiffRevision(RevInfoKey diffRevision) { info.diffRevision = diffRevision; return this; }
        public Builder setAuthor(String author) { info.author = author; return this; }
        public Builder setCommitDate(Date commitDate) { info.commitDate = commitDate; return this; }
        public Builder setCommitComment(String comment) { info.commitComment = comment; return this; }
        public Builder setRevisionLink(String link) { info.revisionLink = link; return this; }
        public Builder setBinary(boolean binary) { info.binary = binary; return this; }
        public Builder setDirectory(boolean directory) { info.directory = directory; return this; }
        public Builder setAnnotatable(boolean annotatable) { info.annotatable = annotatable; return this; }
        public Builder setAdded(boolean added) { info.added = added; return this; }
        public Builder setDeleted(boolean deleted) { info.deleted = deleted; return this; }
        public Builder setModified(boolean modified) { info.modified = modified; return this; }
        public Builder setMoved(boolean moved) { info.moved = moved; return this; }
        public Builder setCopied(boolean copied) { info.copied = copied; return this; }
        public Builder setLinesAdded(Integer linesAdded) { info.linesAdded = linesAdded; return this; }
        public Builder setLinesRemoved(Integer linesRemoved) { info.linesRemoved = linesRemoved; return this; }
        public Builder setOversize(boolean oversize) { info.oversize = oversize; return this; }

        /** Takes what a repository's file revision tells: author, date, comment, changeset and change kind. */
        public Builder fromFileRevision(FileRevision fr) {
            info.author = fr.getAuthor();
            // FileRevision.getDate is taken as milliseconds since the epoch, as Date(long)
            // expects.
            info.commitDate = new Date(fr.getDate());
            info.commitComment = fr.getComment();
            info.changeSetId = fr.getChangeSetId();
            // The predecessor becomes the revision this one is compared with.
            info.diffRevision = fr.getPredecessor();
            info.binary = fr.isBinary();
            info.oversize = fr.isOversize();
            info.annotatable = fr.isAnnotatable();
            // A file added as a copy counts as copied, not added.
            info.added = fr.isAdded() && !fr.isCopy();
            info.deleted = fr.isDead();
            info.moved = fr.isMove();
            // A move that is also reported as a copy counts only as moved.
            info.copied = fr.isCopy() && !fr.isMove();
            // Modified is derived, never read from fr: true only when none of the other four flags
            // is set. For example, an added copy that is not a move gives added false and copied
            // true, so modified is false. Because fromFileRevision overwrites these flags, setters
            // meant to override them must be called after it.
            info.modified = !info.added && !info.deleted && !info.moved && !info.copied;
            info.linesAdded = fr.getLinesAdded();
            info.linesRemoved = fr.getLinesRemoved();
            return this;
        }

        /**
         * Returns the builder's own instance, not a copy.
         */
        public FileRevisionInfo build() {
            return info;
        }
    }
}
