/*
 * Adds every file of a patch to a review, one review item per file, logging and notifying each
 * addition. For each parsed file it finds the patch's new-side revision by index, looks for an
 * item whose current revision has the same source and path, and either extends that item or makes
 * a new one. It returns the new-side item revisions in the order the patch lists its files.
 */
package com.evbevex.crucible.util;

import com.atlassian.fecru.user.FecruUser;
import com.evbevex.crucible.hibernate.HibernateUtil;
import com.evbevex.crucible.model.CrucibleRevision;
import com.evbevex.crucible.model.FRXRevision;
import com.evbevex.crucible.model.FileRevisionExtraInfo;
import com.evbevex.crucible.model.Patch;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.model.managers.FRXManager;
import com.evbevex.crucible.model.managers.LogItemBuilder;
import com.evbevex.crucible.notification.NotificationManager;
import com.evbevex.crucible.revision.diff.PatchException;
import com.evbevex.crucible.revision.diff.parser.DiffRevisionInfo;
import com.evbevex.crucible.revision.source.PatchRevision;

import java.util.ArrayList;
import java.util.List;

/**
 * Puts the files of a patch into a review: each file an item holding its old side (if any) and its new side; a
 * file already in the review from the same patch source gets the new side as its next revision.
 */
public class PatchReviewCreationHelper {
    /**
     * @return the revisions added to the review's items
     */
    public static List<FRXRevision> addAllPatchRevsToReview(Patch patch, Review review, FecruUser user,
                                                            NotificationManager notificationManager)
            throws PatchException {
        List<FRXRevision> added = new ArrayList<FRXRevision>();
        for (DiffRevisionInfo dri : patch.getDiffRevisionInfos()) {
            CrucibleRevision from = patch.getFromRevisionFromDRI(dri);
            CrucibleRevision to = toRevision(patch, dri);
            // An item matches when its current revision shares the new side's source name and
            // path, so adding that path again from the same source extends the existing item.
            FileRevisionExtraInfo frx = findItem(review, to);
            if (frx == null) {
                // A new item is rooted on the old side when the patch has one, so the new side
                // follows it as the second revision; a file with no old side roots the item on the
                // new side alone and turns off diff display.
                frx = FRXManager.createAndAddFRX(from != null ? from : to, review);
                if (from != null) {
                    frx.addRevision(frx.getFrxRevisions().size(), to);
                } else {
                    frx.setShowAsDiff(false);
                }
                // Flushes before saving the log entry, so the item and its revision are written
                // first.
                HibernateUtil.currentSession().flush();
                HibernateUtil.currentSession().save(LogItemBuilder.buildReviewFrxAdded(review, user, frx));
            } else {
                // The new side is appended after the item's existing revisions.
                frx.addRevision(frx.getFrxRevisions().size(), to);
                HibernateUtil.currentSession().flush();
                HibernateUtil.currentSession().save(LogItemBuilder.buildReviewRevisionAdded(review, user,
                        frx.getFRXRevision(to)));
            }
            FRXRevision toRevision = frx.getFRXRevision(to);
            added.add(toRevision);
            notificationManager.noteFRXRevisionAdded(review, toRevision, user);
        }
        return added;
    }

    private static CrucibleRevision toRevision(Patch patch, DiffRevisionInfo dri) throws PatchException {
        for (CrucibleRevision revision : patch.getFileRevisions()) {
            PatchRevision patchRevision = PatchRevision.fromCrucibleRevision(revision);
            // Revision names that don't parse are skipped; only a name not ending in F whose file
            // index matches counts, and a patch with none throws.
            if (patchRevision != null && !patchRevision.isFrom && patchRevision.index == dri.getIndex()) {
                return revision;
            }
        }
        throw new PatchException("The patch has no revision of " + dri.getPath());
    }

    private static FileRevisionExtraInfo findItem(Review review, CrucibleRevision revision) {
        for (FileRevisionExtraInfo frx : review.getFrxs()) {
            CrucibleRevision last = frx.getFileRevision();
            if (last != null && last.getSourceName().equals(revision.getSourceName())
                    && last.getPath().equals(revision.getPath())) {
                return frx;
            }
        }
        return null;
    }
}
