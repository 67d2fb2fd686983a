// Stand-in for the embedded Crowd library (the maker's sign-in service): the users of the internal directory,
// kept in the product database (cwd_user) through the program's Hibernate session. Passwords are stored as
// salted SHA-256 hashes.
package com.atlassian.crowd.dao.user;

import com.atlassian.crowd.embedded.api.PasswordCredential;
import com.atlassian.crowd.embedded.impl.IdentifierUtils;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.exception.UserAlreadyExistsException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.model.user.InternalUser;
import com.atlassian.crowd.model.user.User;
import com.evbevex.crucible.hibernate.HibernateUtil;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.List;

public class UserDAOHibernate {
    public static final long DIRECTORY_ID = 1;

    public InternalUser add(User user, PasswordCredential credential) throws DirectoryNotFoundException, UserAlreadyExistsException {
        if (findByName(user.getName()) != null) {
            throw new UserAlreadyExistsException("User " + user.getName() + " already exists");
        }
        // The user's own directory id is ignored and every user is saved under DIRECTORY_ID, so
        // DirectoryNotFoundException is never thrown here. Crowd's DAO instead loads the directory
        // the user names and throws when that directory is missing.
        InternalUser added = new InternalUser(user, DIRECTORY_ID, encode(credential));
        HibernateUtil.currentSession().save(added);
        return added;
    }

    public InternalUser rename(User user, String newUsername) throws UserNotFoundException, UserAlreadyExistsException {
        InternalUser internal = findByNameOrThrow(user.getName());
        if (!IdentifierUtils.equalsInLowerCase(user.getName(), newUsername) && findByName(newUsername) != null) {
            throw new UserAlreadyExistsException("User " + newUsername + " already exists");
        }
        internal.setName(newUsername);
        HibernateUtil.currentSession().flush();
        return internal;
    }

    public InternalUser update(User user) throws UserNotFoundException {
        InternalUser internal = findByNameOrThrow(user.getName());
        internal.update(user);
        return internal;
    }

    public void updateCredential(User user, PasswordCredential credential) throws UserNotFoundException {
        findByNameOrThrow(user.getName()).setCredential(encode(credential));
    }

    /**
     * An unknown name gives null in this stub, while Crowd's DAO throws UserNotFoundException.
     * Callers here must check for null rather than catch.
     */
    public InternalUser findByName(String name) {
        List<?> users = HibernateUtil.currentSession().createQuery("from InternalUser where lowerName = :name")
                .setParameter("name", IdentifierUtils.toLowerCase(name)).list();
        return users.isEmpty() ? null : (InternalUser) users.get(0);
    }

    @SuppressWarnings("unchecked")
    public List<InternalUser> findAll() {
        return HibernateUtil.currentSession().createQuery("from InternalUser order by lowerName").list();
    }

    public boolean matches(InternalUser user, String password) {
        String stored = user.getCredential();
        if (stored == null || password == null) {
            return false;
        }
        int colon = stored.indexOf(':');
        return colon > 0 && stored.equals(hash(stored.substring(0, colon), password));
    }

    private InternalUser findByNameOrThrow(String name) throws UserNotFoundException {
        InternalUser user = findByName(name);
        if (user == null) {
            throw new UserNotFoundException("User " + name + " does not exist");
        }
        return user;
    }

    private static String encode(PasswordCredential credential) {
        if (credential == null || credential.getCredential() == null) {
            return null;
        }
        if (credential.isEncryptedCredential()) {
            return credential.getCredential();
        }
        byte[] salt = new byte[8];
        new SecureRandom().nextBytes(salt);
        return hash(Base64.getEncoder().encodeToString(salt), credential.getCredential());
    }

    private static String hash(String salt, String password) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest((salt + password).getBytes(StandardCharsets.UTF_8));
            return salt + ":" + Base64.getEncoder().encodeToString(digest);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
