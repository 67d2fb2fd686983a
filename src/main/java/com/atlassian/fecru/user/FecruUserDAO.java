/*
 * Reads and writes FecruUser records through HibernateUtil's current session, so most methods run
 * inside whatever transaction the caller has open. updateFailedLoginAttempts is the exception and
 * runs its own through TxTemplate. Lookups by name go through getByUsername, which gives null when
 * no record exists.
 */
package com.atlassian.fecru.user;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.fisheye.spi.TxTemplate;
import com.evbevex.crucible.hibernate.HibernateUtil;
import org.hibernate.Session;

import java.util.ArrayList;
import java.util.List;

/**
 * The program's user records (cru_user), each backed by a user of the directory.
 */
public class FecruUserDAO {
    private static Session session() {
        return HibernateUtil.currentSession();
    }

    public FecruUser getByUsername(String username) {
        // Takes the first row from the list, so an unknown name gives null instead of an
        // exception.
        List<?> users = session().createQuery("from FecruUser where username = :name").setParameter("name", username).list();
        return users.isEmpty() ? null : (FecruUser) users.get(0);
    }

    public FecruUser getById(int id) {
        return (FecruUser) session().get(FecruUser.class, id);
    }

    public boolean existsAny(String username) {
        return getByUsername(username) != null;
    }

    public void create(FecruUser user) {
        session().save(user);
    }

    /**
     * Deleting a name that has no record does nothing.
     */
    public void delete(String username) {
        FecruUser user = getByUsername(username);
        if (user != null) {
            session().delete(user);
        }
    }

    /** The records of the given directory users, in their order. */
    public Iterable<FecruUser> loadUsers(Iterable<User> users) {
        // Runs one query per directory user and skips users without a record. For example, [a, b,
        // c] where only a and c have records gives [a, c].
        List<FecruUser> loaded = new ArrayList<>();
        for (User user : users) {
            FecruUser fecruUser = getByUsername(user.getName());
            if (fecruUser != null) {
                loaded.add(fecruUser);
            }
        }
        return loaded;
    }

    public void updateFailedLoginAttempts(FecruUser user, long count) {
        // Expects a stored record for the user's name. The stored row is changed inside its own
        // transaction, and the passed object is updated afterwards so the caller sees the same
        // count.
        new TxTemplate().execute(status -> {
            getByUsername(user.getUsername()).setFailedLoginAttempts(count);
            return null;
        });
        user.setFailedLoginAttempts(count);
    }

    public void updatePasswordResetSrnd(FecruUser user, String srnd, long time) {
        // Both password-reset methods throw UnsupportedOperationException whatever their
        // arguments.
        throw new UnsupportedOperationException("password reset codes are not kept");
    }

    public void resetPasswordResetSrnd(FecruUser user) {
        throw new UnsupportedOperationException("password reset codes are not kept");
    }
}
