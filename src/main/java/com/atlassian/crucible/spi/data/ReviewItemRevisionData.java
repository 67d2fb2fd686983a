/*
 * Describes one revision of a review item: when it was added, its revision and path, its file and
 * commit type, the URL of its content and its source. All of these are fixed at construction; only
 * the changed-line count can be set afterwards.
 */
package com.atlassian.crucible.spi.data;

import java.util.Date;

/**
 * One revision of a review item.
 */
public class ReviewItemRevisionData {
    private final Date addDate;
    private final String revision;
    private final String path;
    private final FisheyeReviewItemData.FileType fileType;
    private final FisheyeReviewItemData.CommitType commitType;
    private final String contentUrl;
    private final String source;
    /**
     * No constructor sets this, so it stays null until setChangedLines is called, and readers must
     * allow for null.
     */
    private Integer changedLines;

    public ReviewItemRevisionData(Date addDate, String revision, String path, FisheyeReviewItemData.FileType fileType, FisheyeReviewItemData.CommitType commitType, String contentUrl, String source) {
        this.addDate = addDate;
        this.revision = revision;
        this.path = path;
        this.fileType = fileType;
        this.commitType = commitType;
        this.contentUrl = contentUrl;
        this.source = source;
    }

    public Date getAddDate() {
        return addDate;
    }

    public String getRevision() {
        return revision;
    }

    public String getPath() {
        return path;
    }

    public FisheyeReviewItemData.FileType getFileType() {
        return fileType;
    }

    public FisheyeReviewItemData.CommitType getCommitType() {
        return commitType;
    }

    public String getContentUrl() {
        return contentUrl;
    }

    public String getSource() {
        return source;
    }

    public Integer getChangedLines() {
        return changedLines;
    }

    /**
     * Passing null returns the count to unknown.
     */
    public void setChangedLines(Integer changedLines) {
        this.changedLines = changedLines;
    }
}
