/*
 * Finds or makes the CrucibleRevision for a source, path and revision, using the Hibernate session
 * HibernateUtil gives the current thread. makeCrucibleRevision looks up the row first and builds,
 * fills and saves one only when none is stored. getCrucibleRevision asks the source only when
 * nothing is stored, and returns null when the source lacks the revision.
 * checkRevisionDetailsSynchronously later fills a row whose file type is still null, which is what
 * needsUpdate tests.
 */
package com.evbevex.crucible.revision.managers;

import com.evbevex.crucible.hibernate.HibernateUtil;
import com.evbevex.crucible.model.CrucibleRevision;
import com.evbevex.crucible.model.FileRevisionException;
import com.evbevex.crucible.model.StoredPath;
import com.evbevex.crucible.revision.FileRevisionInfo;
import com.evbevex.crucible.revision.source.Source;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.RevInfoKey;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.Session;

/**
 * The revisions reviews hold (cru_revision), made from what their sources tell; one row for each source, path and
 * revision.
 */
public class ContentManager {
    /** What a review revision is. */
    public enum FileType {
        FILE, DIRECTORY, UNKNOWN
    }

    private Session session() {
        return HibernateUtil.currentSession();
    }

    /** The stored revision of the source, path and revision, made (and saved) from the info when there is none. */
    public CrucibleRevision makeCrucibleRevision(String sourceName, FileRevisionInfo info) {
        // An existing row is returned as it is, and the info is ignored even when it differs from
        // the row.
        CrucibleRevision revision = findRevision(sourceName, info.getPath(), info.getRevision());
        if (revision == null) {
            // Reuses the stored StoredPath for this path, or a new one when none is stored.
            revision = new CrucibleRevision(sourceName, storedPath(info.getPath()), info.getRevision());
            fill(revision, info);
            session().save(revision);
        }
        return revision;
    }

    public List<CrucibleRevision> makeCrucibleRevisions(Source source, List<FileRevisionInfo> infos) {
        // Results come in the same order as the infos, one for each.
        List<CrucibleRevision> revisions = new ArrayList<CrucibleRevision>(infos.size());
        for (FileRevisionInfo info : infos) {
            revisions.add(makeCrucibleRevision(source.getName(), info));
        }
        return revisions;
    }

    public CrucibleRevision getCrucibleRevision(Source source, RevInfoKey key) {
        return getCrucibleRevision(source, key.getPath().getPath(), key.getRev());
    }

    /**
     * @return the revision of the source, made when the source has it; null when it hasn't
     */
    public CrucibleRevision getCrucibleRevision(Source source, String path, String revision) {
        CrucibleRevision existing = findRevision(source.getName(), path, revision);
        if (existing != null) {
            return existing;
        }
        try {
            // A FileRevisionException from the source is logged at debug level and gives null
            // rather than failing.
            return makeCrucibleRevision(source.getName(), source.getFileRevisionInfo(path, revision));
        } catch (FileRevisionException e) {
            Logs.APP_LOG.debug("No revision " + revision + " of " + path + " in " + source.getName(), e);
            return null;
        }
    }

    /** Whether the revision lacks the details its source can tell (it was stored without them). */
    public boolean needsUpdate(CrucibleRevision revision) {
        // fill always sets a file type, so a row filled once never needs an update again.
        return revision.getFileType() == null;
    }

    /** Fills in the details of a revision stored without them. */
    public void checkRevisionDetailsSynchronously(CrucibleRevision revision, Source source) {
        if (!needsUpdate(revision)) {
            return;
        }
        try {
            // On failure the row is left unchanged, so needsUpdate stays true and a later call
            // tries again.
            fill(revision, source.getFileRevisionInfo(revision.getPath(), revision.getRevision()));
        } catch (FileRevisionException e) {
            Logs.APP_LOG.warn("Could not read the details of " + revision.getPath() + " " + revision.getRevision(), e);
        }
    }

    private CrucibleRevision findRevision(String sourceName, String path, String revision) {
        // With at most one result, uniqueResult returns the first match instead of throwing when
        // several rows match.
        return (CrucibleRevision) session().createQuery("from CrucibleRevision r where r.sourceName = :source"
                + " and r.storedPath.path = :path and r.revision = :revision")
                .setString("source", sourceName).setString("path", path).setString("revision", revision)
                .setMaxResults(1).uniqueResult();
    }

    private StoredPath storedPath(String path) {
        StoredPath stored = (StoredPath) session().createQuery("from StoredPath p where p.path = :path")
                .setString("path", path).setMaxResults(1).uniqueResult();
        return stored != null ? stored : new StoredPath(path);
    }

    /**
     * Copies only the display name, file type, change flags, author, commit date and changeset id;
     * the other info fields are not stored on the row.
     */
    private static void fill(CrucibleRevision revision, FileRevisionInfo info) {
        revision.setRevisionDisplayName(info.getRevisionDisplayName());
        // Stored as the enum name "FILE" or "DIRECTORY"; UNKNOWN is never set here.
        revision.setFileType((info.isDirectory() ? FileType.DIRECTORY : FileType.FILE).name());
        revision.setAdded(info.isAdded());
        revision.setDeletion(info.isDeleted());
        revision.setModified(info.isModified());
        revision.setMoved(info.isMoved());
        revision.setCopied(info.isCopied());
        revision.setAuthorName(info.getAuthor());
        revision.setCommitDate(info.getCommitDate());
        revision.setChangeSetId(info.getChangeSetId());
    }
}
