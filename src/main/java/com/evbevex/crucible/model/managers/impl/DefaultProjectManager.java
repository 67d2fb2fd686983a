/*
 * Seeds and reads the Project table through the Hibernate session that HibernateUtil keeps
 * current. start runs in its own transaction and seeds only when no Project row exists: it saves a
 * permission scheme with its anonymous, all-user and role grants, then a project keyed CR that
 * uses that scheme. The other methods run in whatever session the caller has open. They find a
 * project by key, by id or as the default, give the next review number per project key, and check
 * reviewer groups against lower-cased membership rows.
 */
package com.evbevex.crucible.model.managers.impl;

import com.atlassian.fecru.user.FecruUser;
import com.atlassian.fecru.user.GroupName;
import com.evbevex.crucible.hibernate.HibernateUtil;
import com.evbevex.crucible.model.PermissionScheme;
import com.evbevex.crucible.model.Project;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.model.ReviewPermaId;
import com.evbevex.crucible.model.managers.ProjectManager;
import com.evbevex.crucible.model.managers.ReviewManager;
import com.evbevex.crucible.model.managers.UserActionManager;
import com.evbevex.crucible.model.principalAssociations.AllUser;
import com.evbevex.crucible.model.principalAssociations.Anonymous;
import com.evbevex.crucible.model.principalAssociations.Role;
import com.evbevex.fisheye.logging.Logs;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.hibernate.Session;

/**
 * The projects of the product database. At start it makes the default permission scheme and the default project
 * (key CR) when the database has no project yet.
 */
public class DefaultProjectManager implements ProjectManager {
    /**
     * Key of the project start creates; getDefaultProject looks this key up first.
     */
    public static final String DEFAULT_PROJECT_KEY = "CR";

    /**
     * Saved as AllUser rows by start; anonymous users get ACTION_VIEW alone, saved separately.
     */
    private static final String[] ALL_USER_ACTIONS = {UserActionManager.ACTION_VIEW, UserActionManager.ACTION_CREATE,
            UserActionManager.ACTION_COMMENT};
    /**
     * Each of these arrays lists the actions start grants to one review role, one Role row per
     * action; an action may sit in several arrays, such as ACTION_ABANDON for both creator and
     * moderator.
     */
    private static final String[] CREATOR_ACTIONS = {UserActionManager.ACTION_ABANDON, UserActionManager.ACTION_DELETE,
            UserActionManager.ACTION_SUBMIT, UserActionManager.ACTION_RECOVER, UserActionManager.ACTION_MOD_FILES};
    private static final String[] MODERATOR_ACTIONS = {UserActionManager.ACTION_ABANDON,
            UserActionManager.ACTION_DELETE, UserActionManager.ACTION_APPROVE, UserActionManager.ACTION_REJECT,
            UserActionManager.ACTION_SUMMARIZE, UserActionManager.ACTION_CLOSE, UserActionManager.ACTION_REOPEN,
            UserActionManager.ACTION_RECOVER, UserActionManager.ACTION_MOD_FILES};
    private static final String[] AUTHOR_ACTIONS = {UserActionManager.ACTION_SUBMIT, UserActionManager.ACTION_MOD_FILES};
    private static final String[] REVIEWER_ACTIONS = {UserActionManager.ACTION_COMPLETE,
            UserActionManager.ACTION_UNCOMPLETE};

    /**
     * Fetched anew on each call rather than kept in a field, so every method works in the session
     * current at that moment.
     */
    private Session session() {
        return HibernateUtil.currentSession();
    }

    /** Makes the default permission scheme and project in a database without projects. */
    public void start() {
        // The finally closes the session even when a save throws, and the commit is reached only
        // when every step succeeded.
        try {
            HibernateUtil.ensureTransaction();
            Number projects = (Number) session().createQuery("select count(*) from Project").uniqueResult();
            // Seeding happens only on an empty Project table, so a start with projects present
            // leaves existing projects and schemes untouched.
            if (projects.intValue() == 0) {
                // The scheme is saved first because every grant row and the project are built with
                // it.
                PermissionScheme scheme = new PermissionScheme("default");
                session().save(scheme);
                session().save(new Anonymous(scheme, UserActionManager.ACTION_VIEW));
                for (String action : ALL_USER_ACTIONS) {
                    session().save(new AllUser(scheme, action));
                }
                grantRole(scheme, ReviewManager.CREATOR.getName(), CREATOR_ACTIONS);
                grantRole(scheme, ReviewManager.MODERATOR.getName(), MODERATOR_ACTIONS);
                grantRole(scheme, ReviewManager.AUTHOR.getName(), AUTHOR_ACTIONS);
                grantRole(scheme, ReviewManager.REVIEWER.getName(), REVIEWER_ACTIONS);
                Project project = new Project("Default Project", DEFAULT_PROJECT_KEY, scheme);
                project.setModeratorEnabled(true);
                project.setAllowReviewersToJoin(false);
                session().save(project);
                Logs.APP_LOG.info("Created the default project " + DEFAULT_PROJECT_KEY);
            }
            HibernateUtil.commitTransaction();
        } finally {
            HibernateUtil.closeSession();
        }
    }

    /**
     * Saves one Role row per action for the named role; an empty array saves nothing.
     */
    private void grantRole(PermissionScheme scheme, String role, String[] actions) {
        for (String action : actions) {
            session().save(new Role(scheme, action, role));
        }
    }

    @Override
    public Project getDefaultProject() {
        // Falls back to the project with the lowest id when none has key CR, so null comes back
        // only when there are no projects at all.
        Project project = getProjectByKey(DEFAULT_PROJECT_KEY);
        if (project == null) {
            List<Project> all = HibernateUtil.typedList(session().createQuery("from Project p order by p.id"));
            project = all.isEmpty() ? null : all.get(0);
        }
        return project;
    }

    @Override
    public Project getProjectByKey(String key) {
        // A null key returns null without a query; otherwise uniqueResult gives null for no match
        // and throws if several projects share the key.
        if (key == null) {
            return null;
        }
        return (Project) session().createQuery("from Project p where p.projKey = :key")
                .setString("key", key).uniqueResult();
    }

    @Override
    public ReviewPermaId getNextPermaId(Project project, Review review) {
        // The next number is one past the highest already stored under this project's key: with
        // numbers 1 and 7 stored it returns 8, and with none max is null and it starts at 1.
        Number max = (Number) session().createQuery(
                "select max(p.permaIdKey.number) from ReviewPermaId p where p.permaIdKey.projKey = :key")
                .setString("key", project.getProjKey()).uniqueResult();
        return new ReviewPermaId(review, project.getProjKey(), max == null ? 1 : max.intValue() + 1);
    }

    @Override
    public void moveReviewToProject(Review review, Project project) {
        // The project is set first, then the review is asked to add a perma id for the new
        // project, with this manager passed along.
        review.setProject(project);
        review.addPermaId(this, project);
    }

    @Override
    public boolean isAllowedReviewer(Project project, FecruUser user) {
        // A project without allowed reviewer groups lets any user review.
        if (project.getAllowedReviewerGroups().isEmpty()) {
            return true;
        }
        // Group and user names are both lower-cased with Locale.US to match the lowerParentName
        // and lowerChildName columns, so "Dev" and "dev" match alike and the result doesn't depend
        // on the default locale.
        List<String> groups = new ArrayList<String>();
        for (GroupName group : project.getAllowedReviewerGroups()) {
            groups.add(group.getName().toLowerCase(Locale.US));
        }
        Number n = (Number) session().createQuery("select count(*) from InternalMembership m"
                + " where m.lowerChildName = :user and m.lowerParentName in (:groups)")
                .setString("user", user.getUsername().toLowerCase(Locale.US))
                .setParameterList("groups", groups).uniqueResult();
        // True when at least one membership row links the user to one of the listed groups.
        return n.intValue() > 0;
    }

    @Override
    public Project getProjectById(Integer id) {
        // session.get gives null when no project has this id.
        return (Project) session().get(Project.class, id);
    }
}
