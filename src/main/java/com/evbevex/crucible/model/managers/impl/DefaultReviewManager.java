/*
 * Creates, finds, filters, changes the state of and deletes reviews through the Hibernate session
 * that HibernateUtil keeps current. Plain lookups pass through to a HibernateReviewDAO, while
 * creation, reviewer additions, state changes and deletion write to the session directly. Reviewer
 * additions and state changes are logged as LogItem rows, and state changes also as StateChangeLog
 * rows. Creation saves the review before giving it a perma id, and only createReviewWithDefaults
 * applies the project's moderator, reviewers and due date. getMatchingReviews builds its HQL from
 * whichever filter fields are set, then binds exactly those fields.
 */
package com.evbevex.crucible.model.managers.impl;

import com.atlassian.fecru.user.EffectiveUserProvider;
import com.atlassian.fecru.user.FecruUser;
import com.atlassian.fisheye.Visitor;
import com.evbevex.crucible.hibernate.CurrentSessionProvider;
import com.evbevex.crucible.hibernate.HibernateUtil;
import com.evbevex.crucible.model.LogItem;
import com.evbevex.crucible.model.PermaIdFormatException;
import com.evbevex.crucible.model.PermaIdKey;
import com.evbevex.crucible.model.Project;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.model.ReviewParticipant;
import com.evbevex.crucible.model.State;
import com.evbevex.crucible.model.StateChangeLog;
import com.evbevex.crucible.model.StateTransition;
import com.evbevex.crucible.model.dao.HibernateReviewDAO;
import com.evbevex.crucible.model.dao.ReviewDAO;
import com.evbevex.crucible.model.managers.LogAction;
import com.evbevex.crucible.model.managers.ProjectManager;
import com.evbevex.crucible.model.managers.ReviewManager;
import com.evbevex.crucible.model.managers.StateManager;
import com.evbevex.crucible.view.reviewfilters.ReviewFilterDef;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.annotation.Resource;

import org.hibernate.Query;
import org.hibernate.Session;

/**
 * Finds and changes reviews in the database.
 */
public class DefaultReviewManager implements ReviewManager {
    /**
     * Shared instance handed out by get().
     */
    private static final DefaultReviewManager INSTANCE = new DefaultReviewManager();

    /**
     * Filled by resource injection; addReviewer names this effective user as the actor in its log
     * entry.
     */
    @Resource
    private EffectiveUserProvider effectiveUserProvider;

    public static DefaultReviewManager get() {
        return INSTANCE;
    }

    private final ReviewDAO reviewDAO = new HibernateReviewDAO(new CurrentSessionProvider());

    private Session session() {
        return HibernateUtil.currentSession();
    }

    /**
     * The reviews whose parent is the given review.
     */
    public List<Review> getReviewChildren(Review parent) {
        return reviewDAO.getReviewChildren(parent, null, true);
    }

    @Override
    public Review createReviewWithDefaults(ProjectManager projectManager, Project project, String name,
                                           FecruUser creator) {
        // create has already saved and flushed the review, so the settings below change a
        // persistent entity and reach the database at the next flush or commit.
        Review review = create(projectManager, project, Review.ReviewType.REVIEW, name, creator);
        review.setAllowReviewerToJoin(project.isAllowReviewersToJoin());
        if (project.isModeratorEnabled()) {
            // With moderators enabled, the project's default moderator is used, or the creator
            // when the project has none.
            review.setModerator(project.getDefaultModerator() != null ? project.getDefaultModerator() : creator);
        }
        // Each default reviewer goes through addReviewer, so each newly added one is saved and
        // logged.
        for (FecruUser reviewer : project.getDefaultReviewers()) {
            addReviewer(review, reviewer);
        }
        if (project.getDefaultDuration() != null) {
            // The due date counts working days from now: a duration of 2 set on a Friday lands on
            // the Tuesday after, at the same time of day.
            review.setDueDate(addWorkingDays(new Date(), project.getDefaultDuration()));
        }
        return review;
    }

    @Override
    public Review createSnippetReviewWithDefaults(ProjectManager projectManager, Project project, String name,
                                                  FecruUser creator) {
        return create(projectManager, project, Review.ReviewType.SNIPPET, name, creator);
    }

    private Review create(ProjectManager projectManager, Project project, Review.ReviewType type, String name,
                          FecruUser creator) {
        // A null, empty or blank name becomes Review.UNTITLED_REVIEW_NAME; any other name is kept
        // untrimmed.
        Review review = new Review(projectManager, project, type,
                name == null || name.trim().isEmpty() ? Review.UNTITLED_REVIEW_NAME : name);
        review.setCreator(creator);
        // The review is made persistent before its perma id is added, and the flush then writes
        // both so later queries in this session see them.
        session().save(review);
        review.addPermaId(projectManager, project);
        session().flush();
        return review;
    }

    /**
     * Steps one day at a time and counts only Monday to Friday, keeping the time of day; zero or
     * negative days return from unchanged. From Saturday with 1 it passes Sunday, which doesn't
     * count, and stops on Monday. Uses the calendar and time zone of Calendar.getInstance.
     */
    private static Date addWorkingDays(Date from, int days) {
        Calendar c = Calendar.getInstance();
        c.setTime(from);
        while (days > 0) {
            c.add(Calendar.DAY_OF_MONTH, 1);
            int day = c.get(Calendar.DAY_OF_WEEK);
            if (day != Calendar.SATURDAY && day != Calendar.SUNDAY) {
                days--;
            }
        }
        return c.getTime();
    }

    @Override
    public Review getReviewByPermaId(String permaId) {
        // Text that doesn't parse as a perma id becomes a PermaIdFormatException; a well-formed id
        // is passed to the DAO.
        PermaIdKey key = PermaIdKey.parsePermaId(permaId);
        if (key == null) {
            throw new PermaIdFormatException("Not a review id: " + permaId);
        }
        return reviewDAO.getReviewByPermaId(key);
    }

    @Override
    public Review getReviewById(Integer id) {
        return reviewDAO.getById(id);
    }

    @Override
    public Collection<Review> getReviewsByIds(Collection<Integer> ids) {
        return reviewDAO.getReviewsByIds(ids);
    }

    @Override
    public ReviewParticipant addReviewer(Review review, FecruUser user) {
        // wasReviewer is read before addReviewer changes the review, so re-adding an existing
        // reviewer saves and logs nothing.
        boolean wasReviewer = review.isReviewer(user);
        ReviewParticipant p = review.addReviewer(user);
        if (!wasReviewer && p.isReviewer()) {
            session().saveOrUpdate(p);
            // An addition while the review's state is a review state is logged under a separate
            // mid-review action.
            String action = review.getState().isReviewState() ? LogAction.REVIEW_REVIEWER_ADDED_MID_REVIEW.getKey()
                    : LogAction.REVIEW_REVIEWER_ADDED.getKey();
            // The entry carries the participant's id and the added user's name.
            session().save(new LogItem(review.getId(), effectiveUserProvider.getEffectiveUser(), action, p.getId(),
                    user.getUsername()));
        }
        return p;
    }

    @Override
    public Collection<Review> getReviews() {
        return reviewDAO.list();
    }

    @Override
    public Collection<Review> getReviewsInStates(String[] states) {
        // An empty array returns a new empty list without running a query.
        if (states.length == 0) {
            return new ArrayList<Review>();
        }
        return reviewDAO.listReviewsInStateOrderedByCreateDateTime(states, true);
    }

    @Override
    public Collection<Review> getMatchingReviews(ReviewFilterDef filter, String title) {
        // "1 = 1" lets every optional condition below begin with " and ".
        StringBuilder hql = new StringBuilder("select r from Review r where 1 = 1");
        List<String> roles = new ArrayList<String>();
        // Role conditions are gathered apart and joined inside one parenthesis, with " or " when
        // filter.orRoles is set and " and " otherwise; with creator and reviewer set and orRoles
        // on, the query gets " and (r.creator = :creator or exists (...))", matching reviews where
        // the user holds either role.
        if (filter.creator != null) {
            roles.add("r.creator = :creator");
        }
        if (filter.author != null) {
            roles.add("exists (from ReviewParticipant p where p.review = r and p.user = :author and p.author = true)");
        }
        if (filter.moderator != null) {
            roles.add("exists (from ReviewParticipant p where p.review = r and p.user = :moderator and p.moderator = true)");
        }
        // The complete test sits inside the reviewer subquery and is added only when
        // filter.complete is set, so it checks that reviewer's own allComplete.
        if (filter.reviewer != null) {
            roles.add("exists (from ReviewParticipant p where p.review = r and p.user = :reviewer and p.reviewer = true"
                    + (filter.complete == null ? "" : " and p.allComplete = :complete") + ")");
        }
        if (!roles.isEmpty()) {
            hql.append(" and (").append(String.join(filter.orRoles ? " or " : " and ", roles)).append(")");
        }
        if (filter.state != null) {
            hql.append(" and r.stateName in (:states)");
        }
        if (filter.project != null) {
            hql.append(" and r.project = :project");
        }
        if (filter.fromDate != null) {
            hql.append(" and r.createDateTime >= :fromDate");
        }
        if (filter.toDate != null) {
            hql.append(" and r.createDateTime <= :toDate");
        }
        // A blank or null title adds no condition; otherwise the name is matched as a
        // case-insensitive substring, so a title of " Fix " is bound below as "%fix%".
        if (title != null && !title.trim().isEmpty()) {
            hql.append(" and lower(r.name) like :title");
        }
        // Each parameter below is bound under the same test that added its clause above, so the
        // HQL and the bindings stay in step; changing one side without the other breaks the query.
        Query q = session().createQuery(hql.append(" order by r.id").toString());
        setUser(q, "creator", filter.creator);
        setUser(q, "author", filter.author);
        setUser(q, "moderator", filter.moderator);
        setUser(q, "reviewer", filter.reviewer);
        if (filter.reviewer != null && filter.complete != null) {
            q.setBoolean("complete", filter.complete);
        }
        if (filter.state != null) {
            q.setParameterList("states", filter.state);
        }
        if (filter.project != null) {
            q.setEntity("project", filter.project);
        }
        if (filter.fromDate != null) {
            q.setLong("fromDate", filter.fromDate);
        }
        if (filter.toDate != null) {
            q.setLong("toDate", filter.toDate);
        }
        if (title != null && !title.trim().isEmpty()) {
            q.setString("title", "%" + title.trim().toLowerCase(Locale.US) + "%");
        }
        List<Review> reviews = HibernateUtil.typedList(q);
        // allReviewersComplete is tested in memory on each loaded Review after the query, keeping
        // the id order; the query first loads every review that matches the other fields.
        if (filter.allReviewersComplete != null) {
            List<Review> matching = new ArrayList<Review>();
            for (Review r : reviews) {
                if (r.isAllReviewersComplete() == filter.allReviewersComplete) {
                    matching.add(r);
                }
            }
            reviews = matching;
        }
        return reviews;
    }

    /**
     * Binds a user only when set, just as the matching role condition was added only for a
     * non-null user.
     */
    private static void setUser(Query q, String name, FecruUser user) {
        if (user != null) {
            q.setEntity(name, user);
        }
    }

    @Override
    public boolean deleteReview(Review review, FecruUser user) {
        // The review's StateChangeLog and LogItem rows are removed by bulk HQL before its comments
        // and the review itself; the method then returns true, and any failure comes out as an
        // exception.
        session().createQuery("delete StateChangeLog s where s.review = :review").setEntity("review", review)
                .executeUpdate();
        session().createQuery("delete LogItem l where l.reviewId = :id").setInteger("id", review.getId())
                .executeUpdate();
        review.deleteAllComments();
        session().delete(review);
        session().flush();
        return true;
    }

    @Override
    public void changeStateWithoutPermissionsCheck(Review review, String actionName, FecruUser user) {
        State from = review.getState();
        // The transition is looked up from the current state and the action name; an action with
        // no transition from that state throws IllegalStateException before anything changes.
        StateTransition transition = StateManager.INSTANCE.getTransition(from, actionName);
        if (transition == null) {
            throw new IllegalStateException("The action " + actionName + " can't be taken on review "
                    + review.getPermaId() + " in the " + from.getVerbage());
        }
        State to = transition.getToState();
        // The change is recorded twice: as a StateChangeLog with both state names and the time,
        // and as a LogItem whose text is the old name, " to ", then the new name.
        review.setState(to);
        session().save(new StateChangeLog(review, user, from.getName(), to.getName(), new Date()));
        session().save(new LogItem(review.getId(), user, LogAction.REVIEW_STATE_CHANGED.getKey(), null,
                from.getName() + " to " + to.getName()));
        session().flush();
    }

    @Override
    public void completeReview(Review review, FecruUser user, boolean complete) {
        // Throws IllegalArgumentException when the user isn't a participant or is one without the
        // reviewer role; otherwise the review marks that participant complete or incomplete, with
        // no flush here.
        ReviewParticipant p = review.getParticipant(user);
        if (p == null || !p.isReviewer()) {
            throw new IllegalArgumentException(user.getUsername() + " is no reviewer of " + review.getPermaId());
        }
        if (complete) {
            review.setReviewerComplete(p);
        } else {
            review.setReviewerIncomplete(p);
        }
    }

    @Override
    public void visitAllReviews(Visitor<Review> visitor) {
        reviewDAO.visitAllReviews(visitor);
    }
}
