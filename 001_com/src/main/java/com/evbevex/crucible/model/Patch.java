package com.evbevex.crucible.model;

import com.evbevex.crucible.upload.UploadItem;

import java.util.HashSet;
import java.util.Set;

/**
 * A patch uploaded to a review: its upload, the revisions made from it, and where in a repository it is anchored.
 */
public class Patch {
    private Integer id;
    private Review review;
    private UploadItem uploadItem;
    private Set<CrucibleRevision> fileRevisions = new HashSet<CrucibleRevision>();
    private boolean anchored;
    private String anchorSource;
    private String anchorPath;
    private Integer stripCount;
    private boolean availableForAdding = true;

    Patch() {
    }

    public Patch(Review review, UploadItem uploadItem) {
        this.review = review;
        this.uploadItem = uploadItem;
    }

    public Integer getId() {
        return id;
    }

    public Review getReview() {
        return review;
    }

    public UploadItem getUploadItem() {
        return uploadItem;
    }

    public Set<CrucibleRevision> getFileRevisions() {
        return fileRevisions;
    }

    public boolean isAnchored() {
        return anchored;
    }

    public void setAnchored(boolean anchored) {
        this.anchored = anchored;
    }

    /**
     * The name of the repository the patch is anchored in, or null.
     */
    public String getAnchorSource() {
        return anchorSource;
    }

    public void setAnchorSource(String anchorSource) {
        this.anchorSource = anchorSource;
    }

    public String getAnchorPath() {
        return anchorPath;
    }

    public void setAnchorPath(String anchorPath) {
        this.anchorPath = anchorPath;
    }

    /**
     * How many leading parts to strip from the patch's paths, or null.
     */
    public Integer getStripCount() {
        return stripCount;
    }

    public void setStripCount(Integer stripCount) {
        this.stripCount = stripCount;
    }

    public boolean isAvailableForAdding() {
        return availableForAdding;
    }

    public void setAvailableForAdding(boolean availableForAdding) {
        this.availableForAdding = availableForAdding;
    }
}
