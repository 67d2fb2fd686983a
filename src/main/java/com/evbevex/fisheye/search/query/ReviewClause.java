/*
 * Tests a revision against the reviews that hold its repository, path and revision, as found
 * through an HQL query in the current Hibernate session. It turns the state name of each review
 * into a meta state and checks whether any falls in the wanted set. It compares that outcome with
 * inReview, so the same clause can select revisions in reviews or outside them.
 */
package com.evbevex.fisheye.search.query;

import com.evbevex.crucible.hibernate.HibernateUtil;
import com.evbevex.crucible.model.PermaIdKey;
import com.evbevex.crucible.model.managers.StateManager;
import com.evbevex.fisheye.rep.FileRevision;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.hibernate.Query;

/**
 * The revision is (or is not) in a review: a given one, or any, in the given meta states.
 */
public class ReviewClause implements Clause {
    private final boolean inReview;
    private final boolean anyReview;
    private final String permaId;
    private final EnumSet<StateManager.MetaState> metaStates;

    /**
     * @param permaId the review, null for any review
     */
    public ReviewClause(boolean inReview, boolean anyReview, String permaId, EnumSet<StateManager.MetaState> metaStates) {
        this.inReview = inReview;
        this.anyReview = anyReview;
        this.permaId = permaId;
        this.metaStates = metaStates;
    }

    @Override
    public boolean matches(String repositoryName, FileRevision revision) {
        // Selects the state name of every review whose items name this repository, path and
        // revision, one row per matching item.
        StringBuilder hql = new StringBuilder("select r.stateName from FRXRevision fr join fr.frx frx join frx.review r"
                + " where fr.revision.sourceName = :source and fr.revision.storedPath.path = :path"
                + " and fr.revision.revision = :revision");
        // A specific review is used only when anyReview is false and a permaId is given; otherwise
        // any review counts.
        PermaIdKey key = anyReview || permaId == null ? null : PermaIdKey.parsePermaId(permaId);
        if (key != null) {
            // Restricts the reviews to the one whose perma id has the parsed project key and
            // number.
            hql.append(" and exists (from ReviewPermaId p where p.review = r and p.permaIdKey.projKey = :key"
                    + " and p.permaIdKey.number = :number)");
        }
        // Needs an open current Hibernate session when matches is called.
        Query q = HibernateUtil.currentSession().createQuery(hql.toString())
                .setString("source", repositoryName).setString("path", revision.getPath().getPath())
                .setString("revision", revision.getRevision());
        if (key != null) {
            q.setString("key", key.getProjKey()).setInteger("number", key.getNumber());
        }
        List<String> states = new ArrayList<String>(HibernateUtil.<String>typedList(q));
        boolean found = false;
        for (String state : states) {
            // found becomes true if any review's state has a meta state in metaStates.
            found |= metaStates.contains(StateManager.INSTANCE.getStateByName(state).getMetaState());
        }
        // With inReview false, a revision matches when none of its reviews is in those meta
        // states, including when it has no review at all.
        return found == inReview;
    }
}
