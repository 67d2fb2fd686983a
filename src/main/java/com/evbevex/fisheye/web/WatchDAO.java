/*
 * Hibernate queries over Watch rows, all run on HibernateUtil.currentSession(), so callers need a
 * current session and, for writes, a transaction. Single watches are found by watchKey; groups are
 * found or deleted by user or repository.
 */
package com.evbevex.fisheye.web;

import com.atlassian.fecru.user.FecruUser;
import com.evbevex.crucible.hibernate.HibernateUtil;
import com.evbevex.fisheye.Path;
import org.hibernate.Query;

import java.util.List;

/**
 * The users' watches (fe_watch).
 */
public class WatchDAO {
    private static Query query(String hql) {
        return HibernateUtil.currentSession().createQuery(hql);
    }

    public void add(Watch watch) {
        HibernateUtil.currentSession().save(watch);
    }

    public void update(Watch watch) {
        // merge copies the watch's state onto the session's persistent instance; the argument
        // itself does not become attached.
        HibernateUtil.currentSession().merge(watch);
    }

    public boolean delete(long id) {
        // A bulk HQL delete that returns true when any row went. Entities already loaded in the
        // session are not updated by it.
        return query("delete from Watch where id = :id").setParameter("id", id).executeUpdate() > 0;
    }

    public boolean deleteByKey(String watchKey) {
        return query("delete from Watch where watchKey = :key").setParameter("key", watchKey).executeUpdate() > 0;
    }

    @SuppressWarnings("unchecked")
    public List<Watch> getWatchesForUser(FecruUser user) {
        return query("from Watch where user = :user").setParameter("user", user).list();
    }

    @SuppressWarnings("unchecked")
    public List<Watch> getWatchesForRep(String rep) {
        return query("from Watch where rep = :rep").setParameter("rep", rep).list();
    }

    public Watch getWatchForUserRepPath(FecruUser user, String rep, Path path) {
        return getWatchForUserRepPathConstraint(user, rep, path, null);
    }

    public Watch getWatchForUserRepPathConstraint(FecruUser user, String rep, Path path, WaybackSpec constraint) {
        // The key is rebuilt with Watch.watchKey, so this matches only a watch created with the
        // same user, repository, path and constraint; if several match, the first wins.
        List<?> found = query("from Watch where watchKey = :key")
                .setParameter("key", Watch.watchKey(user, rep, path, constraint)).list();
        return found.isEmpty() ? null : (Watch) found.get(0);
    }

    public void removeWatchesForUser(FecruUser user) {
        query("delete from Watch where user = :user").setParameter("user", user).executeUpdate();
    }
}
