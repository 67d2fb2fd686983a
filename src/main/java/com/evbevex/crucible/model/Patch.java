package com.evbevex.crucible.model;

import com.evbevex.crucible.revision.diff.PatchException;
import com.evbevex.crucible.revision.diff.parser.DiffRevisionInfo;
import com.evbevex.crucible.revision.diff.parser.Parser;
import com.evbevex.crucible.revision.source.PatchRevision;
import com.evbevex.crucible.upload.UploadItem;
import com.evbevex.fisheye.Path;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * A patch uploaded to a review: its upload, the revisions made from it, and where in a repository it is anchored.
 */
public class Patch {
    private Integer id;
    private Review review;
    private UploadItem uploadItem;
    private List<CrucibleRevision> fileRevisions = new ArrayList<CrucibleRevision>();
    private boolean anchored;
    private String anchorSource;
    private String anchorPath;
    private Integer stripCount;
    /**
     * New patches start available for adding to a review.
     */
    private boolean availableForAdding = true;
    /**
     * Marked transient and filled only on first use by getDiffRevisionInfos.
     */
    private transient List<DiffRevisionInfo> diffRevisionInfos;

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

    public List<CrucibleRevision> getFileRevisions() {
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

    /**
     * The files of the patch, read from its upload.
     *
     * @throws PatchException when the upload is no patch
     */
    public List<DiffRevisionInfo> getDiffRevisionInfos() throws PatchException {
        if (diffRevisionInfos == null) {
            try {
                // With no charset on the upload the bytes are read as UTF-8. An unknown charset
                // name throws an unchecked exception from Charset.forName.
                String charset = uploadItem.getCharset() == null ? "UTF-8" : uploadItem.getCharset();
                // Parsed once. Later calls return the cached list, even if the upload file
                // changes.
                diffRevisionInfos = Parser.parse(new String(Files.readAllBytes(uploadItem.getItemFile().toPath()),
                        Charset.forName(charset)));
            } catch (IOException e) {
                // Read failures become a PatchException naming the upload's original file name.
                throw new PatchException("Could not read the patch " + uploadItem.getOriginalName() + ": " + e);
            }
        }
        return diffRevisionInfos;
    }

    /**
     * The file of the patch a revision of it was made from, null when the revision is none of its.
     *
     * @throws IOException when the patch can't be read
     */
    public DiffRevisionInfo getDiffRevisionInfo(CrucibleRevision revision) throws IOException {
        PatchRevision patchRevision = PatchRevision.fromCrucibleRevision(revision);
        List<DiffRevisionInfo> infos;
        try {
            // A parse failure is rethrown as an IOException, keeping its message and cause.
            infos = getDiffRevisionInfos();
        } catch (PatchException e) {
            throw new IOException(e.getMessage(), e);
        }
        // Null when the revision was not made from a patch or its index lies beyond the parsed
        // files.
        return patchRevision == null || patchRevision.index >= infos.size() ? null : infos.get(patchRevision.index);
    }

    /** The revision the patch made of the old side of a file, null for none. */
    public CrucibleRevision getFromRevisionFromDRI(DiffRevisionInfo dri) {
        for (CrucibleRevision revision : fileRevisions) {
            PatchRevision patchRevision = PatchRevision.fromCrucibleRevision(revision);
            // Only the old side of the file with the same index matches; the new side is skipped.
            if (patchRevision != null && patchRevision.isFrom && patchRevision.index == dri.getIndex()) {
                return revision;
            }
        }
        return null;
    }

    /** The path in the anchor repository of a path of the patch: its leading parts stripped, under the anchor path. */
    public String getAnchoredPath(String path) {
        // A null strip count strips nothing, and a null anchor path puts the result under an empty
        // root.
        Path stripped = new Path(path).trimFirst(stripCount == null ? 0 : stripCount);
        return new Path(anchorPath == null ? "" : anchorPath, stripped).getPath();
    }
}
