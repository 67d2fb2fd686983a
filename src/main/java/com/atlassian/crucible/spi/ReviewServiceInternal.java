package com.atlassian.crucible.spi;

import com.atlassian.crucible.spi.data.AnchorData;
import com.atlassian.crucible.spi.data.PatchData;
import com.atlassian.crucible.spi.data.ReviewData;
import com.atlassian.crucible.spi.services.FileData;
import com.atlassian.crucible.spi.services.PatchAnchorFailedException;

import java.io.IOException;

/**
 * The review service's steps of adding a patch, for the program's own pages: upload, anchor, then complete.
 */
public interface ReviewServiceInternal {
    /**
     * Uploading only stores the patch. Anchoring and completing are separate later calls that take
     * its patch id.
     */
    PatchData uploadPatchToReview(PermId<ReviewData> id, String content) throws IOException;

    PatchData uploadPatchToReview(PermId<ReviewData> id, FileData uploadData) throws IOException;

    /**
     * Throws PatchAnchorFailedException when the patch cannot be placed at the given anchor.
     */
    void anchorPatch(int patchId, AnchorData anchorData) throws IOException, PatchAnchorFailedException;

    void completeUploadPatchToReview(PermId<ReviewData> reviewId, int patchId, String source, boolean addAsIteration);
}
