/*
 * Holds one file revision of a review, with its change flags, author, commit time, upload item and
 * a map of extra details. The commit time is kept as epoch milliseconds in one field that the Date
 * accessors and the package-private Long accessors both read and write, so null means unknown
 * either way. The path, file name, Path and RevInfoKey are derived from the stored path on each
 * call rather than kept.
 */
package com.evbevex.crucible.model;

import com.evbevex.crucible.upload.UploadItem;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.rep.RevInfoKey;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * A revision of a file as a review holds it: from a repository (its source name is the repository's) or from an
 * upload or patch (its content is an upload item). Details keep extra facts such as a patch's anchor.
 */
public class CrucibleRevision {
    private Integer id;
    private String sourceName;
    private StoredPath storedPath;
    private String revision;
    private String revisionDisplayName;
    private String fileType;
    /**
     * The change flags are Boolean objects, so each can be null as well as true or false. The
     * getters return that null as is, so callers must check for it before unboxing.
     */
    private Boolean added;
    private Boolean deletion;
    private Boolean modified;
    private Boolean moved;
    private Boolean copied;
    private String authorName;
    /**
     * Epoch milliseconds, or null when the commit date is unknown.
     */
    private Long commitDate;
    private String changeSetId;
    private UploadItem uploadItem;
    /**
     * Starts empty; getDetails hands out this same map, so changes through it change the revision.
     */
    private Map<String, String> details = new HashMap<String, String>();

    CrucibleRevision() {
    }

    public CrucibleRevision(String sourceName, StoredPath storedPath, String revision) {
        this.sourceName = sourceName;
        this.storedPath = storedPath;
        this.revision = revision;
    }

    public Integer getId() {
        return id;
    }

    void setId(Integer id) {
        this.id = id;
    }

    public String getSourceName() {
        return sourceName;
    }

    void setSourceName(String sourceName) {
        this.sourceName = sourceName;
    }

    public StoredPath getStoredPath() {
        return storedPath;
    }

    void setStoredPath(StoredPath storedPath) {
        this.storedPath = storedPath;
    }

    /**
     * Requires storedPath to be set; the no-argument constructor leaves it null.
     */
    public String getPath() {
        return storedPath.getPath();
    }

    /**
     * The last part of the path.
     */
    public String getFileName() {
        String path = getPath();
        // Returns everything after the last slash, so "src/main/App.java" gives "App.java". A path
        // without a slash has lastIndexOf -1, so the whole path comes back.
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public String getRevision() {
        return revision;
    }

    void setRevision(String revision) {
        this.revision = revision;
    }

    public String getRevisionDisplayName() {
        // Falls back to the revision itself, so revision "42" with no display name shows as "42".
        return revisionDisplayName == null ? revision : revisionDisplayName;
    }

    public void setRevisionDisplayName(String revisionDisplayName) {
        this.revisionDisplayName = revisionDisplayName;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public Boolean isAdded() {
        return added;
    }

    public void setAdded(Boolean added) {
        this.added = added;
    }

    public Boolean isDeletion() {
        return deletion;
    }

    public void setDeletion(Boolean deletion) {
        this.deletion = deletion;
    }

    public Boolean isModified() {
        return modified;
    }

    public void setModified(Boolean modified) {
        this.modified = modified;
    }

    public Boolean isMoved() {
        return moved;
    }

    public void setMoved(Boolean moved) {
        this.moved = moved;
    }

    public Boolean isCopied() {
        return copied;
    }

    public void setCopied(Boolean copied) {
        this.copied = copied;
    }

    public String getAuthorName() {
        return authorName;
    }

    public void setAuthorName(String authorName) {
        this.authorName = authorName;
    }

    public Date getCommitDate() {
        return commitDate == null ? null : new Date(commitDate);
    }

    public void setCommitDate(Date commitDate) {
        // A null date clears the stored time, so getCommitDate returns null again.
        this.commitDate = commitDate == null ? null : commitDate.getTime();
    }

    /**
     * Gives raw access to the same millisecond field the Date accessors use, with no conversion.
     */
    Long getCommitDateTime() {
        return commitDate;
    }

    void setCommitDateTime(Long commitDate) {
        this.commitDate = commitDate;
    }

    public String getChangeSetId() {
        return changeSetId;
    }

    public void setChangeSetId(String changeSetId) {
        this.changeSetId = changeSetId;
    }

    public UploadItem getUploadItem() {
        return uploadItem;
    }

    public void setUploadItem(UploadItem uploadItem) {
        this.uploadItem = uploadItem;
    }

    public Map<String, String> getDetails() {
        return details;
    }

    void setDetails(Map<String, String> details) {
        this.details = details;
    }

    public String getDetail(String name) {
        // Returns null when no detail of that name exists.
        return details.get(name);
    }

    /** The revision as its repository names it. */
    public RevInfoKey getRevInfoKey() {
        // Builds a new key on each call from the stored path and the revision string.
        return new RevInfoKey(getFePath(), revision);
    }

    public Path getFePath() {
        // Wraps the stored path string in a new Path object on each call.
        return new Path(getPath());
    }
}
