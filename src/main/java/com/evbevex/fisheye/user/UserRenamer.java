package com.evbevex.fisheye.user;

import com.evbevex.crucible.hibernate.HibernateUtil;

/**
 * Renames the program's user record; what refers to the user (reviews, comments, watches) refers to it by id and
 * so stays with it.
 */
public class UserRenamer {
    public void rename(String oldUsername, String newUsername) {
        // This bulk update bypasses the session cache: FecruUser objects already loaded keep the
        // old name.
        HibernateUtil.currentSession().createQuery("update FecruUser set username = :new where username = :old")
                .setParameter("new", newUsername).setParameter("old", oldUsername).executeUpdate();
    }
}
