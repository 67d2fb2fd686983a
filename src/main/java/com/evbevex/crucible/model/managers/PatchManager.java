package com.evbevex.crucible.model.managers;

import com.evbevex.crucible.hibernate.HibernateUtil;
import com.evbevex.crucible.model.CrucibleRevision;
import com.evbevex.crucible.model.FileRevisionExtraInfo;
import com.evbevex.crucible.model.Patch;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.revision.diff.PatchException;
import com.evbevex.crucible.revision.diff.parser.DiffRevisionInfo;
import com.evbevex.crucible.revision.diff.parser.DiffSectionViewsParser;
import com.evbevex.crucible.revision.managers.ContentManager;
import com.evbevex.crucible.revision.source.PatchSource;
import com.evbevex.crucible.revision.source.SourceException;
import com.evbevex.crucible.revision.source.SourceFactory;
import com.evbevex.crucible.upload.UploadItem;
import com.evbevex.fisheye.util.Pair;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.Session;

/**
 * The patches uploaded to reviews. A patch's files become revisions of the patch source "PATCH:id": the old side
 * of each changed file and its new side. A later iteration of a patch may join the source of an earlier one.
 */
public class PatchManager {
    private final ContentManager contentManager;

    public PatchManager(ContentManager contentManager) {
        this.contentManager = contentManager;
    }

    private Session session() {
        return HibernateUtil.currentSession();
    }

    /**
     * Reads the upload as a patch of the review and makes its revisions.
     *
     * @throws PatchException when the upload is no patch
     */
    public Patch createPatch(Review review, UploadItem upload) throws PatchException {
        Patch patch = new Patch(review, upload);
        List<DiffRevisionInfo> files = patch.getDiffRevisionInfos();
        // Saved before the revisions are made, because the source name is the prefix followed by
        // the patch's id.
        session().save(patch);
        makeRevisions(patch, files, SourceFactory.PATCH_PREFIX + patch.getId());
        return patch;
    }

    private void makeRevisions(Patch patch, List<DiffRevisionInfo> files, String sourceName) throws PatchException {
        for (DiffRevisionInfo dri : files) {
            // Counted for every file, but only the new side carries the added and removed line
            // totals; the old side gets 0 and 0.
            Pair<Integer, Integer> lines = new DiffSectionViewsParser(dri).getTotalLinesAddedRemoved();
            // An added file has no old side, so it gives only its new revision. Every other file
            // gives two, old then new.
            if (dri.getOperationType() != DiffRevisionInfo.OperationType.ADDITION) {
                patch.getFileRevisions().add(contentManager.makeCrucibleRevision(sourceName,
                        PatchSource.makeFileRevisionInfo(patch, dri, true, 0, 0)));
            }
            patch.getFileRevisions().add(contentManager.makeCrucibleRevision(sourceName,
                    PatchSource.makeFileRevisionInfo(patch, dri, false, lines.getFirst(), lines.getSecond())));
        }
    }

    /**
     * Null when no patch has that id.
     */
    public Patch getPatchById(int id) {
        return (Patch) session().get(Patch.class, id);
    }

    /** The patch a revision was made from, null for none. */
    public Patch findPatch(CrucibleRevision revision) {
        // Only the first patch is taken, so a revision found in more than one patch does not make
        // uniqueResult throw.
        return (Patch) session().createQuery("select p from Patch p join p.fileRevisions r where r = :revision")
                .setEntity("revision", revision).setMaxResults(1).uniqueResult();
    }

    public List<Patch> findReviewPatches(Review review) {
        // In id order, oldest first.
        return HibernateUtil.typedList(session().createQuery("from Patch p where p.review = :review order by p.id")
                .setEntity("review", review));
    }

    /** The patches (iterations) of a patch source still in use, oldest first. */
    public List<Patch> getActivePatchesForSource(String sourceName) {
        // distinct is needed because the join gives one row per revision. Patches not available
        // for adding are left out.
        return HibernateUtil.typedList(session().createQuery("select distinct p from Patch p join p.fileRevisions r"
                + " where r.sourceName = :source and p.availableForAdding = true order by p.id")
                .setString("source", sourceName));
    }

    /**
     * Makes the patch an iteration of an existing patch source: its revisions move to that source.
     *
     * @throws SourceException when the source has no patches to follow
     */
    public void transferPatchToExistingSource(Patch patch, PatchSource source) throws SourceException, PatchException {
        // A source with no active patch is refused before anything changes.
        if (getActivePatchesForSource(source.getName()).isEmpty()) {
            throw new SourceException("The patch source " + source.getName() + " has no patch to follow");
        }
        // Copied before the clear, because clearing the live list would lose the revisions that
        // must be deleted.
        List<CrucibleRevision> old = new ArrayList<CrucibleRevision>(patch.getFileRevisions());
        patch.getFileRevisions().clear();
        // The revisions are made again under the existing source's name. The old ones are deleted
        // only after that.
        makeRevisions(patch, patch.getDiffRevisionInfos(), source.getName());
        for (CrucibleRevision revision : old) {
            session().delete(revision);
        }
    }

    /** Takes a revision of a patch out of a review item, and the item out of its review when it is left empty. */
    public void removePatchRevision(PatchSource source, FileRevisionExtraInfo frx, CrucibleRevision revision) {
        // When the last revision goes, the now empty item leaves the review as well.
        frx.removeRevision(revision);
        if (frx.getFrxRevisions().isEmpty()) {
            frx.getReview().removeFRX(frx);
        }
    }
}
