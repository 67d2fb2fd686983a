/*
 * Read-only review item data. The base class receives the perm id and participant statuses. This
 * class keeps the from and to sides (path, revision, content URL), change attributes, patch URL
 * and anchor, file type, author, commit date, a diff display flag and the expanded revisions. All
 * values come in through one long constructor, and there are no setters. Only showAsDiff is
 * normalised; every other null is stored as given.
 */
package com.atlassian.crucible.spi.data;

import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * A review item of a repository, patch or upload: its from and to revisions and all its revisions.
 */
public class FisheyeReviewItemData extends ReviewItemData {
    private String repositoryName;
    private String fromPath;
    private String fromRevision;
    private String fromContentUrl;
    private String toPath;
    private String toRevision;
    private String toContentUrl;
    private FisheyeReviewItemAttibutes attributes;
    private String patchUrl;
    private AnchorData anchorData;
    private FileType fileType;
    private String authorName;
    private Date commitDate;
    /**
     * Primitive, derived in the constructor from a nullable Boolean.
     */
    private boolean showAsDiff;
    private List<ReviewItemRevisionData> expandedRevisions;

    public String getRepositoryName() {
        return repositoryName;
    }

    public String getFromPath() {
        return fromPath;
    }

    public String getFromRevision() {
        return fromRevision;
    }

    public String getFromContentUrl() {
        return fromContentUrl;
    }

    public String getToPath() {
        return toPath;
    }

    public String getToRevision() {
        return toRevision;
    }

    public String getToContentUrl() {
        return toContentUrl;
    }

    public FisheyeReviewItemAttibutes getAttributes() {
        return attributes;
    }

    public String getPatchUrl() {
        return patchUrl;
    }

    public AnchorData getAnchorData() {
        return anchorData;
    }

    public FileType getFileType() {
        return fileType;
    }

    public String getAuthorName() {
        return authorName;
    }

    public Date getCommitDate() {
        return commitDate;
    }

    public boolean isShowAsDiff() {
        return showAsDiff;
    }

    public List<ReviewItemRevisionData> getExpandedRevisions() {
        return expandedRevisions;
    }

    public enum CommitType { Added, Deleted, Modified, Moved, Copied, Unknown }

    public enum FileType { File, Directory, Unknown }

    /**
     * Argument order matters: many adjacent String parameters share one type, so swapping the from
     * and to values still compiles.
     */
    public FisheyeReviewItemData(String repositoryName, String fromPath, String fromRevision, String fromContentUrl,
                                 String toPath, String toRevision, String toContentUrl,
                                 FisheyeReviewItemAttibutes attributes, String permId, String patchUrl,
                                 AnchorData anchorData, FileType fileType, String authorName, Date commitDate,
                                 Boolean showAsDiff, Set<ParticipantStatus> participants,
                                 List<ReviewItemRevisionData> expandedRevisions) {
        // The perm id string and participant set are handed to ReviewItemData; how they are stored
        // is decided there.
        super(permId, participants);
        this.repositoryName = repositoryName;
        this.fromPath = fromPath;
        this.fromRevision = fromRevision;
        this.fromContentUrl = fromContentUrl;
        this.toPath = toPath;
        this.toRevision = toRevision;
        this.toContentUrl = toContentUrl;
        this.attributes = attributes;
        this.patchUrl = patchUrl;
        this.anchorData = anchorData;
        this.fileType = fileType;
        this.authorName = authorName;
        this.commitDate = commitDate;
        // A null argument counts as true: null gives true, TRUE gives true, FALSE gives false. The
        // null test comes first, so unboxing never meets null.
        this.showAsDiff = showAsDiff == null || showAsDiff;
        // Stored as given, so null stays null and the caller's list is shared rather than copied.
        this.expandedRevisions = expandedRevisions;
    }
}
