/*
 * Finds the user mapped to a committer of a named repository and returns it as UserData holding
 * only the user name and the display name.
 */
package com.atlassian.crucible.spi.impl;

import com.atlassian.crucible.spi.data.UserData;
import com.atlassian.crucible.spi.services.NotFoundException;
import com.atlassian.crucible.spi.services.UserService;
import com.atlassian.fecru.user.FecruUser;
import com.evbevex.crucible.hibernate.HibernateUtil;
import com.evbevex.fisheye.model.manager.CommitterUserMappingManager;

/**
 * The users of this instance for plugins: a committer is the user the committer mapping gives.
 */
public class DefaultUserService implements UserService {
    private final CommitterUserMappingManager committerUserMappingManager;

    public DefaultUserService(CommitterUserMappingManager committerUserMappingManager) {
        this.committerUserMappingManager = committerUserMappingManager;
    }

    public UserData getMappedUser(String repositoryName, String committer) throws NotFoundException {
        try {
            FecruUser user = committerUserMappingManager.getUserForCommitter(repositoryName, committer);
            if (user == null) {
                // A missing mapping ends in an exception, never in a null result.
                throw new NotFoundException("No user is mapped to committer " + committer + " of " + repositoryName);
            }
            return new UserData(user.getUsername(), user.getDisplayName());
        } finally {
            // The finally block closes the Hibernate session whether the lookup returns, finds
            // nothing or throws, so no call leaves its session open.
            HibernateUtil.closeSession();
        }
    }
}
