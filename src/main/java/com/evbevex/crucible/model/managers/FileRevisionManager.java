package com.evbevex.crucible.model.managers;

import com.evbevex.crucible.hibernate.HibernateUtil;
import com.evbevex.crucible.model.CrucibleRevision;
import com.evbevex.crucible.revision.source.Source;

import java.util.List;

/**
 * Finds the stored revisions of reviews.
 */
public class FileRevisionManager {
    /**
     * @return a review and its revision of the path for each revision of the path in a review
     */
    public static List<Object[]> getReviewsAndRevisionsForPath(Source source, String path) {
        // Each row is {review, revision}, ordered by review id. A review appears once for each
        // revision of the path it holds.
        return HibernateUtil.typedList(HibernateUtil.currentSession().createQuery("select frx.review, fr.revision"
                + " from FRXRevision fr join fr.frx frx where fr.revision.sourceName = :source"
                + " and fr.revision.storedPath.path = :path order by frx.review.id")
                .setString("source", source.getName()).setString("path", path));
    }

    /** The stored revision of a source, null for none. */
    public static CrucibleRevision findRevision(String sourceName, String path, String revision) {
        // Only the first match is taken, so duplicate stored revisions do not make uniqueResult
        // throw.
        return (CrucibleRevision) HibernateUtil.currentSession().createQuery("from CrucibleRevision r"
                + " where r.sourceName = :source and r.storedPath.path = :path and r.revision = :revision")
                .setString("source", sourceName).setString("path", path).setString("revision", revision)
                .setMaxResults(1).uniqueResult();
    }
}
