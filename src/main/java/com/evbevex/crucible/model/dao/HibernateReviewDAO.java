/*
 * Hibernate data access for Review entities, where each method works on whatever session
 * CurrentSessionProvider returns at call time. Plain lookups and lists use Criteria ordered by id,
 * while filtered listings and counts build HQL strings. State filters come from
 * makeSelectReviewsByStateFrag, shared by three queries, which returns null when there is nothing
 * to filter so callers drop the clause. Large IN lists of usernames or review ids go through
 * HqlBatchedInClauseHelper instead of a single bound list.
 */
package com.evbevex.crucible.model.dao;

import com.atlassian.fisheye.StoppableVisitor;
import com.atlassian.fisheye.Visitor;
import com.evbevex.crucible.hibernate.CurrentSessionProvider;
import com.evbevex.crucible.hibernate.HibernateUtil;
import com.evbevex.crucible.model.PermaIdKey;
import com.evbevex.crucible.model.Project;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.model.ReviewPermaId;
import com.evbevex.crucible.model.managers.StateManager;
import com.evbevex.crucible.util.HqlBatchedInClauseHelper;
import com.evbevex.crucible.view.reviewfilters.ReviewFilterDef;
import com.evbevex.crucible.view.reviewfilters.ReviewFilters;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.user.UserManager;
import com.evbevex.fisheye.util.StringUtil;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import it.unimi.dsi.fastutil.objects.Object2LongMap;
import it.unimi.dsi.fastutil.objects.Object2LongOpenHashMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.hibernate.Criteria;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class HibernateReviewDAO implements ReviewDAO {
    /**
     * Joins the per-term clauses in searchReviewForTerms, so a review must match every term.
     */
    private static final Joiner JOINER_ON_AND = Joiner.on(" and ");

    private final CurrentSessionProvider currentSessionProvider;

    /**
     * Every Criteria listing sorts ascending by this property.
     */
    private static final String DEFAULT_ORDER_PROPERTY = "id";

    @Autowired
    public HibernateReviewDAO(CurrentSessionProvider currentSessionProvider) {
        this.currentSessionProvider = currentSessionProvider;
    }

    /**
     * Looked up on each call rather than stored, so every method uses the session current in the
     * calling context.
     */
    private Session session() {
        return currentSessionProvider.currentSession();
    }

    @Override
    public void ensureInSession(Review review) {
        // A null review passes; only a non-null review missing from the current session throws.
        if (review != null && !session().contains(review)) {
            throw new IllegalStateException("Review not in session: " + review);
        }
    }

    @Override
    public void add(Review review) {
        session().save(review);
    }

    @Override
    public void delete(Review review) {
        session().delete(review);
    }

    @Override
    public Review getById(Integer reviewId) {
        return (Review) session().get(Review.class, reviewId);
    }

    @Override
    public Review getReviewByPermaId(PermaIdKey permaIdKey) {
        // Matches the perma id row on both project key and number; uniqueResult throws if more
        // than one row matches, and null means no review has that key.
        ReviewPermaId reviewPermaId = (ReviewPermaId)
                session().createCriteria(ReviewPermaId.class)
                        .add(Restrictions.eq("permaIdKey.projKey", permaIdKey.getProjKey()))
                        .add(Restrictions.eq("permaIdKey.number", permaIdKey.getNumber()))
                        .uniqueResult();
        return reviewPermaId == null ? null : reviewPermaId.getReview();
    }

    @Override
    public List<Review> list() {
        Criteria criteria = session().createCriteria(Review.class);
        criteria.addOrder(Order.asc(DEFAULT_ORDER_PROPERTY));
        return HibernateUtil.typedList(criteria);
    }

    @Override
    public List<Review> listWithProject(Project project, int start, int limit) {
        Criteria criteria = session().createCriteria(Review.class);
        criteria.add(Restrictions.eq("project", project));
        // start is a zero-based offset into the id-ordered results, e.g. start 20 and limit 10
        // return the 21st to 30th review.
        criteria.setFirstResult(start);
        criteria.setMaxResults(limit);
        criteria.addOrder(Order.asc(DEFAULT_ORDER_PROPERTY));

        return HibernateUtil.typedList(criteria);
    }

    @Override
    public List<Review> listWithProject(Project project) {
        Criteria criteria = session().createCriteria(Review.class);
        criteria.add(Restrictions.eq("project", project));
        criteria.addOrder(Order.asc(DEFAULT_ORDER_PROPERTY));

        return HibernateUtil.typedList(criteria);
    }

    @Override
    public List<Review> listWithJiraIssueKey(String jiraIssueKey) {
        Criteria criteria = session().createCriteria(Review.class);
        criteria.add(Restrictions.eq("jiraIssueKey", jiraIssueKey));
        criteria.addOrder(Order.asc(DEFAULT_ORDER_PROPERTY));

        return HibernateUtil.typedList(criteria);
    }

    @Override
    public int countReviewsInProject(Project project) {
        Criteria criteria = session().createCriteria(Review.class);
        criteria.add(Restrictions.eq("project", project));
        criteria.setProjection(Projections.rowCount());
        Number count = (Number) criteria.uniqueResult();
        // Guards against a null row count, returning 0.
        return count == null ? 0 : count.intValue();
    }

    @Override
    public List<Review> listReviewsInStateOrderedByCreateDateTime(String[] states, boolean inState) {
        StringBuilder query = new StringBuilder("select review from Review review where ");
        query.append(makeSelectReviewsByStateFrag(states, inState));
        // Oldest reviews first.
        query.append(" order by review.createDateTime");


        Query q = session().createQuery(query.toString());
        return HibernateUtil.typedList(q);


    }

    /**
     * @param p         visible in this project, may be null for all projects
     * @param dueBefore reviews with dueDateTime < dueBefore will be included. Must not be null.
     * @return a list of all reviews due before the given date. Reviews that are in the 'All Open' filter set but that
     *         are not visible in the project with the provided {@code p} will be automatically filtered out.
     *         <p/>
     *         These reviews are ordered by due date, earliest date first.
     */
    @Override
    public List<Review> listReviewsByDueDate(Project p, Date dueBefore) {
        // The states are those of the ALL_OPEN_REVIEWS filter for p, so only open reviews are
        // returned.
        ReviewFilterDef filterDef = new ReviewFilters(p).getFilterDefByKey(ReviewFilters.FilterKey.ALL_OPEN_REVIEWS);
        String stateFrag = makeSelectReviewsByStateFrag(filterDef.state, true);

        Query q = session().createQuery(
                "select review from Review review where "
                        + (p != null ? "review.project = :p and " : "")
                        + (stateFrag == null ? "" : stateFrag + " and ")
                        + "review.dueDateTime < :dueBefore order by review.dueDateTime");
        if (p != null) {
            q.setEntity("p", p);
        }

        // The due date is bound as epoch milliseconds, matching how dueDateTime is compared.
        q.setLong("dueBefore", dueBefore.getTime());

        return q.list();
    }


    /**
     * Builds a parenthesised condition with state names inlined as quoted literals, not bound
     * parameters; e.g. {"Draft","Review"} with inState true gives "(review.stateName = 'Draft' or
     * review.stateName = 'Review' )", and with inState false the same names are joined by "and"
     * using "<>".
     */
    private String makeSelectReviewsByStateFrag(String[] states, boolean inState) {
        // Null tells callers to omit the state clause entirely.
        if (states == null || states.length == 0) {
            return null;
        }
        String cond = inState ? "=" : "<>";
        String logic = inState ? "or" : "and";
        StringBuilder qstr = new StringBuilder("(review.stateName ").
                append(cond).append(" '")
                .append(states[0]).append("' ");
        for (int i = 1; i < states.length; i++) {
            String state = states[i];
            qstr.append(logic)
                    .append(" review.stateName ")
                    .append(cond).append(" '")
                    .append(state).append("' ");
        }
        return qstr.append(")").toString();
    }

    /**
     * @param path              limit review counters to reviews that include files from this path
     * @param repoName          limit review counters to reviews that include files from this repository
     * @param usersNormalized   limit the result to these normalized usernames
     * @return result will contain key-value pairs where key = normalized username and value = review count. If no usernames were provided all usernames will be included in result.
     *         value will have a default value of 0.
     */
    @Override
    public Object2LongMap<String> getReviewCountForUsers(Path path, String repoName, Set<String> usersNormalized) {
        // usernames should be normalized before they arrive
        if (usersNormalized != null) {
            // Unnormalised names are only logged; the set is used unchanged.
            usersNormalized.forEach(usernameNormalized -> {
                String expectNormalized = UserManager.USERNAME_NORMALIZATION.apply(usernameNormalized);
                if (!expectNormalized.equals(usernameNormalized)) {
                    Logs.APP_LOG.warn("getReviewCountForUsers expects usernames to be normalized but received username: " + usernameNormalized);
                }
            });
        }

        // The path and repository limits apply only together; a path without a repository name, or
        // the reverse, is ignored.
        final boolean shouldConstrain = path != null && !StringUtils.isEmpty(repoName);
        // Counts distinct review ids because the file and revision joins can yield several rows
        // per review.
        StringBuilder query = new StringBuilder("select count(distinct r.id), rp.user.username");
        query.append(" from ReviewParticipant rp join rp.review r");
        if (shouldConstrain) {
            query.append(" join r.frxs frx join frx.frxRevisions frxRev");
        }
        // Only reviews in Closed, Review or Summarize state are counted.
        query.append(" where (r.stateName = 'Closed' or r.stateName = 'Review' or r.stateName = 'Summarize')");
        if (shouldConstrain) {
            query.append(" and (frxRev.revision.storedPath.path = :path or frxRev.revision.storedPath.path like :subPath)");
            query.append(" and frxRev.revision.sourceName = :repoName ");
        }
        final boolean hasUsers = usersNormalized != null && !usersNormalized.isEmpty();
        if (hasUsers) {
            query.append(" and rp.user.username in (:users)");
        }
        query.append(" group by rp.user.username");
        Query q = session().createQuery(query.toString());
        if (shouldConstrain) {
            // The root path matches every path; any other path matches itself exactly or anything
            // below it, via the escaped path followed by "/%".
            String subPath = path.isRoot() ? "%" : StringUtil.escapeSQL(path) + "/%";
            q.setString("path", StringUtil.escapeSQL(path));
            q.setString("subPath", subPath);
            q.setString("repoName", repoName);
        }

        // Users with no matching reviews get no entry; reading them returns the map's default of
        // 0.
        final Object2LongMap<String> result = new Object2LongOpenHashMap<>();

        StoppableVisitor<Object[]> resultCollector = new StoppableVisitor<Object[]>() {
            @Override
            public boolean visit(Object[] row) {
                Long count = (Long) row[0];
                String username = (String) row[1];
                // The query groups by username, so each row carries one user's distinct review
                // count.
                result.put(username, count);
                return true;
            }
        };

        // the in-clause over the users is run in batches
        if (hasUsers) {
            HqlBatchedInClauseHelper<String> usersBatchHelper = new HqlBatchedInClauseHelper<String>(
                    q,
                    "users",
                    Lists.newArrayList(usersNormalized));
            usersBatchHelper.execute(resultCollector, false);
        } else {
            // Without a user list, a single query returns counts for every participant.
            List<Object[]> queryResult = q.list();
            for (Object[] row : queryResult) {
                resultCollector.visit(row);
            }
        }

        return result;
    }

    /**
     * @param terms      list of terms to search for
     * @param selector   the fields to select
     * @param grouper    the group by fields
     * @param limit      max number of results to return
     * @param projectKey null to search all projects
     * @return a list of records
     */
    @Override
    public List searchReviewForTerms(List<String> terms, String selector, String grouper, Integer limit, String projectKey) {
        // Returns early so the HQL never has an empty term clause.
        if (terms.isEmpty()) return Collections.emptyList();
        List<String> termQueries = new ArrayList<String>();
        int termCounter = 0;
        for (String term : terms) {
            Review r = null;
            // A term that parses as a perma id of an existing review adds a match on that review's
            // id.
            PermaIdKey permaKey = PermaIdKey.parsePermaId(term);
            if (permaKey != null) {
                r = getReviewByPermaId(permaKey);
            }


            StringBuilder sb = new StringBuilder();
            // The running counter keeps parameter names unique per term, e.g. two terms give
            // :term0 and :term1.
            sb.append("(lower(review.name) like :term" + termCounter + " ")
                    .append("or lower(review.description) like :term" + termCounter + " ")
                    .append("or lower(proj.projKey) like :term" + termCounter + " ");
            // The state-name parameter is added only for terms that are state names; the binding
            // loop below tests the same condition so every placeholder gets a value.
            if (StateManager.INSTANCE.isStateName(term)) {
                sb.append("or review.stateName = :stateName" + termCounter + " ");
            }

            if (r != null) {
                sb.append("or review.id = ").append(r.getId());
            }
            sb.append(")");

            termQueries.add(sb.toString());
            termCounter++;
        }
        String termQuery = JOINER_ON_AND.join(termQueries);
        // selector and grouper are placed into the HQL verbatim; dead reviews are excluded and the
        // newest come first.
        String qstr = "select " + selector + " from Review review join review.project proj where ( "
                + termQuery
                + ") and review.stateName <> :deadStateName "
                + (projectKey == null ? "" : " and proj.projKey = :projectKey ")
                + (grouper != null ? "group by " + grouper : "")
                + " order by review.id desc";

        try {
            Query q = session().createQuery(qstr);
            if (limit != null) q.setMaxResults(limit);
            q.setString("deadStateName", StateManager.INSTANCE.getDeadState().getName());
            if (projectKey != null) q.setString("projectKey", projectKey);
            // Reset so the parameter names match the ones generated in the first loop.
            termCounter = 0;
            for (String term : terms) {
                // Lower-cased with Locale.US and wrapped in %, so each term is a case-insensitive
                // substring match against the lower-cased columns.
                q.setString("term" + termCounter, "%" + term.toLowerCase(Locale.US) + "%");
                if (StateManager.INSTANCE.isStateName(term)) {
                    q.setString("stateName" + termCounter, StateManager.INSTANCE.getStateByName(term).getName());
                }
                termCounter++;
            }
            return q.list();
        } catch (Exception e) {
            Logs.APP_LOG.error("Exception", e);
            return Collections.emptyList();
        }
    }

    @Override
    public int countReviewsCreatedInPeriod(Date startDate, Date endDate, Project project) {
        // The start date is exclusive and the end date inclusive; dead and draft reviews are not
        // counted.
        Query q = session().createQuery(
                "select count(review) from Review review" +
                        " where review.project = :project" +
                        " and review.createDateTime > :startDate" +
                        " and review.createDateTime <= :endDate" +
                        " and review.stateName != :deadState" +
                        " and review.stateName != :draftState"

        );
        q.setEntity("project", project);
        q.setLong("startDate", startDate.getTime());
        q.setLong("endDate", endDate.getTime());
        q.setString("deadState", StateManager.INSTANCE.getDeadState().getName());
        q.setString("draftState", StateManager.INSTANCE.getDraftState().getName());
        // The Long cast relies on HQL count returning a Long.
        return ((Long) q.uniqueResult()).intValue();
    }

    @Override
    public List<Review> getReviewChildren(Review parent, String[] states, boolean inState) {
        // With no states, only the parent condition applies.
        String stateFrag = makeSelectReviewsByStateFrag(states, inState);

        Query q = session().createQuery(
                "select review from Review review where " +
                        (stateFrag == null ? "" : stateFrag + " and ") +
                        "review.parentReview = :parent"
        );
        q.setEntity("parent", parent);
        return q.list();
    }


    @Override
    public List<Review> getReviewsByIds(Collection<Integer> ids) {
        Query q = session().createQuery(
                "from Review review where review.id in (:ids)");
        // ImmutableList.copyOf takes a snapshot of the ids and throws on null elements.
        HqlBatchedInClauseHelper<Integer> helper = new HqlBatchedInClauseHelper<Integer>(q, "ids",
                ImmutableList.copyOf(ids));
        return helper.<Review>executeAndFetchAll();
    }

    @Override
    public void visitAllReviews(final Visitor<Review> visitor) {
        // Visits each review in turn from an iterator instead of loading them all into a list
        // first.
        HibernateUtil.withIterator(session().createQuery("from Review"), new Function<Iterator<Review>, Void>() {
            @Override
            public Void apply(Iterator<Review> input) {
                while (input.hasNext()) {
                    visitor.visit(input.next());
                }
                return null;
            }
        });
    }
}
