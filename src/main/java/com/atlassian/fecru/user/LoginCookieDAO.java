/*
 * HQL access to LoginCookie rows through HibernateUtil's current session: finds by user and login
 * id (or type and URL), adds and deletes them. Deletes are bulk HQL updates, so they act on the
 * table directly and do not touch LoginCookie objects already loaded in the session.
 */
package com.atlassian.fecru.user;

import com.evbevex.crucible.hibernate.HibernateUtil;
import com.evbevex.fisheye.user.LoginCookie;
import org.hibernate.Query;

import java.util.List;

/**
 * The logins kept for users (cru_login_cookie).
 */
public class LoginCookieDAO {
    private static Query query(String hql) {
        return HibernateUtil.currentSession().createQuery(hql);
    }

    public LoginCookie addCookie(LoginCookie cookie) {
        HibernateUtil.currentSession().save(cookie);
        return cookie;
    }

    public LoginCookie findCookie(FecruUser user, String loginId) {
        List<?> found = query("from LoginCookie where user = :user and loginId = :id")
                .setParameter("user", user).setParameter("id", loginId).list();
        // Gives the first match, or null when the user has no cookie with that login id.
        return found.isEmpty() ? null : (LoginCookie) found.get(0);
    }

    /** The user's logins of a type for a URL (loginId, when given, narrows them to one). */
    @SuppressWarnings("unchecked")
    public List<LoginCookie> findCookies(FecruUser user, String loginId, int type, String url, boolean recursive) {
        // The login id clause and its parameter are added together and only when loginId is
        // non-null, because Hibernate rejects binding a name that is not in the query. With
        // loginId null, every cookie of that type, URL and recursive flag for the user is
        // returned.
        Query q = query("from LoginCookie where user = :user and type = :type and url = :url and recursive = :rec"
                + (loginId == null ? "" : " and loginId = :id")).setParameter("user", user).setParameter("type", type)
                .setParameter("url", url).setParameter("rec", recursive);
        if (loginId != null) {
            q.setParameter("id", loginId);
        }
        return q.list();
    }

    public void deleteCookie(FecruUser user, String loginId) {
        // Matching nothing removes zero rows and raises no error.
        query("delete from LoginCookie where user = :user and loginId = :id").setParameter("user", user)
                .setParameter("id", loginId).executeUpdate();
    }

    public void deleteCookies(FecruUser user, int type) {
        query("delete from LoginCookie where user = :user and type = :type").setParameter("user", user)
                .setParameter("type", type).executeUpdate();
    }

    /**
     * Removes all of the user's cookies, of every type.
     */
    public void deleteCookiesForUser(FecruUser user) {
        query("delete from LoginCookie where user = :user").setParameter("user", user).executeUpdate();
    }
}
