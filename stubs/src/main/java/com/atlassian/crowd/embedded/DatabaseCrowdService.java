// Stand-in for the embedded Crowd library (the maker's sign-in service): one internal directory whose users,
// groups and memberships are kept in the product database (cwd_user, cwd_group, cwd_membership). Users are added,
// renamed and changed through the program's user DAO (CrowdUserDao), which keeps cru_user in step; a removed
// user's cru_user record is kept, unlinked.
package com.atlassian.crowd.embedded;

import com.atlassian.crowd.dao.user.UserDAOHibernate;
import com.atlassian.crowd.embedded.api.ApplicationFactory;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.embedded.api.OperationType;
import com.atlassian.crowd.embedded.api.PasswordCredential;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.embedded.impl.IdentifierUtils;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.exception.InvalidUserException;
import com.atlassian.crowd.exception.OperationNotPermittedException;
import com.atlassian.crowd.exception.UserAlreadyExistsException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.exception.embedded.InvalidGroupException;
import com.atlassian.crowd.manager.application.ApplicationService;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.crowd.model.application.Application;
import com.atlassian.crowd.model.user.InternalUser;
import com.atlassian.crowd.model.user.UserTemplate;
import com.atlassian.crowd.search.query.entity.EntityQuery;
import com.atlassian.fecru.user.crowd.model.InternalGroup;
import com.atlassian.fecru.user.crowd.model.InternalMembership;
import com.evbevex.crucible.hibernate.HibernateUtil;
import org.hibernate.Session;

import java.util.EnumSet;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class DatabaseCrowdService implements CrowdService, ApplicationService, ApplicationFactory, DirectoryManager {
    private static final Application APPLICATION = new Application();
    /**
     * This is a fixed directory that allows every OperationType, so any permission check against
     * it passes. A Crowd directory instead carries only the operations it was configured with.
     */
    private static final Directory DIRECTORY = () -> EnumSet.allOf(OperationType.class);

    private final UserDAOHibernate userDao;

    public DatabaseCrowdService(UserDAOHibernate userDao) {
        this.userDao = userDao;
    }

    private static Session session() {
        return HibernateUtil.currentSession();
    }

    /**
     * A failed sign-in gives null in this stub, whether the name is unknown, the user is inactive
     * or the password is wrong. Crowd instead throws FailedAuthenticationException or one of its
     * subclasses.
     */
    public User authenticate(String name, String credential) {
        InternalUser user = userDao.findByName(name);
        return user != null && user.isActive() && userDao.matches(user, credential) ? user : null;
    }

    public User getUser(String name) {
        return name == null ? null : userDao.findByName(name);
    }

    public User addUser(User user, String credential) throws InvalidUserException {
        return add(user, new PasswordCredential(credential, false));
    }

    /**
     * The application argument is ignored, and the user always goes into the one internal
     * directory. Crowd instead adds the user to the first active directory mapped to the
     * application that allows CREATE_USER.
     */
    public void addUser(Application application, UserTemplate user, PasswordCredential credential) throws InvalidUserException {
        add(user, credential);
    }

    private User add(User user, PasswordCredential credential) throws InvalidUserException {
        try {
            return userDao.add(new UserTemplate(user), credential);
        } catch (UserAlreadyExistsException | DirectoryNotFoundException e) {
            throw new InvalidUserException(e.getMessage());
        }
    }

    public User updateUser(User user) throws InvalidUserException {
        try {
            return userDao.update(new UserTemplate(user));
        } catch (UserNotFoundException e) {
            throw new InvalidUserException(e.getMessage());
        }
    }

    public void updateUserCredential(User user, String credential) {
        try {
            userDao.updateCredential(new UserTemplate(user), new PasswordCredential(credential, false));
        } catch (UserNotFoundException e) {
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    public User renameUser(User user, String newUsername) throws InvalidUserException {
        try {
            String oldName = user.getName();
            User renamed = userDao.rename(new UserTemplate(user), newUsername);
            for (InternalMembership m : memberships("lowerChildName", oldName)) {
                m.renameChild(newUsername);
            }
            return renamed;
        } catch (UserNotFoundException | UserAlreadyExistsException e) {
            throw new InvalidUserException(e.getMessage());
        }
    }

    public boolean removeUser(User user) {
        InternalUser internal = user == null ? null : userDao.findByName(user.getName());
        if (internal == null) {
            return false;
        }
        memberships("lowerChildName", internal.getName()).forEach(session()::delete);
        // the program's user record stays (its reviews refer to it), unlinked: the user is then disabled
        session().createQuery("update FecruUser set backingCrowdUser = null where backingCrowdUser = :user")
                .setParameter("user", internal).executeUpdate();
        session().delete(internal);
        session().flush();
        return true;
    }

    public Group getGroup(String name) {
        List<?> groups = session().createQuery("from InternalGroup where lowerName = :name")
                .setParameter("name", IdentifierUtils.toLowerCase(name)).list();
        return groups.isEmpty() ? null : (Group) groups.get(0);
    }

    public Group addGroup(Group group) throws InvalidGroupException {
        if (getGroup(group.getName()) != null) {
            throw new InvalidGroupException("Group " + group.getName() + " already exists");
        }
        InternalGroup added = new InternalGroup(group.getName(), UserDAOHibernate.DIRECTORY_ID);
        session().save(added);
        return added;
    }

    public boolean removeGroup(Group group) {
        Group internal = getGroup(group.getName());
        if (internal == null) {
            return false;
        }
        memberships("lowerParentName", internal.getName()).forEach(session()::delete);
        session().delete(internal);
        return true;
    }

    public boolean isUserMemberOfGroup(String userName, String groupName) {
        return memberships("lowerChildName", userName).stream().anyMatch(m -> m.isIn(groupName));
    }

    /**
     * If the user or the group does not exist, this stub does nothing and reports nothing. Crowd
     * throws UserNotFoundException or GroupNotFoundException in that case.
     */
    public void addUserToGroup(User user, Group group) {
        InternalUser internalUser = userDao.findByName(user.getName());
        InternalGroup internalGroup = (InternalGroup) getGroup(group.getName());
        if (internalUser != null && internalGroup != null && !isUserMemberOfGroup(user.getName(), group.getName())) {
            session().save(new InternalMembership(internalGroup.getId(), internalGroup.getName(),
                    internalUser.getId(), internalUser.getName(), UserDAOHibernate.DIRECTORY_ID));
        }
    }

    @SuppressWarnings("unchecked")
    public <T> Iterable<T> search(EntityQuery<T> query) {
        Stream<?> entities = query.getEntityDescriptor().isUser() ? userDao.findAll().stream()
                : session().createQuery("from InternalGroup order by lowerName").list().stream();
        Stream<?> found = entities.filter(query.getSearchRestriction()::test).skip(query.getStartIndex());
        if (query.getMaxResults() != EntityQuery.ALL_RESULTS) {
            found = found.limit(query.getMaxResults());
        }
        Function<Object, Object> result = query.getReturnType() == String.class
                ? e -> e instanceof User ? ((User) e).getName() : ((Group) e).getName() : e -> e;
        return (List<T>) found.map(result).collect(Collectors.toList());
    }

    public Application getApplication() {
        return APPLICATION;
    }

    public Directory findDirectoryById(long directoryId) throws DirectoryNotFoundException {
        if (directoryId != UserDAOHibernate.DIRECTORY_ID) {
            throw new DirectoryNotFoundException("No directory " + directoryId);
        }
        return DIRECTORY;
    }

    @SuppressWarnings("unchecked")
    private static List<InternalMembership> memberships(String property, String name) {
        return session().createQuery("from InternalMembership where " + property + " = :name")
                .setParameter("name", IdentifierUtils.toLowerCase(name)).list();
    }
}
