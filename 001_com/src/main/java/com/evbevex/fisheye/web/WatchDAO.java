package com.evbevex.fisheye.web;

import com.atlassian.fecru.user.FecruUser;
import com.evbevex.crucible.hibernate.HibernateUtil;

/**
 * The users' watches (fe_watch).
 */
public class WatchDAO {
    public void removeWatchesForUser(FecruUser user) {
        HibernateUtil.currentSession().createQuery("delete from Watch where user = :user").setParameter("user", user)
                .executeUpdate();
    }
}
