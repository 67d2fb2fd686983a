package com.evbevex.crucible.revision;

import com.evbevex.crucible.hibernate.HibernateUtil;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The reviews that hold revisions of a changeset, as the product database records the revisions of review items.
 */
public class ReviewedChangesets {
    /** The ids of the reviews; none while the database isn't started. */
    public static Set<Integer> getReviewIds(String repository, String csid) {
        List<Integer> ids;
        // An IllegalStateException from the query is taken to mean the database is not started,
        // which gives an empty set.
        try {
            ids = HibernateUtil.typedList(HibernateUtil.currentSession().createQuery("select distinct r.frx.review.id"
                    + " from FRXRevision r where r.revision.sourceName = :rep and r.revision.changeSetId = :csid")
                    .setString("rep", repository).setString("csid", csid));
        } catch (IllegalStateException notStarted) {
            return Collections.emptySet();
        }
        // The query already uses distinct; the HashSet also gives the caller a set it can change.
        return new HashSet<Integer>(ids);
    }
}
