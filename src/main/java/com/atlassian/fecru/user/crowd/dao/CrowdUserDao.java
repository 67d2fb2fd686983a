package com.atlassian.fecru.user.crowd.dao;

import com.atlassian.crowd.dao.user.UserDAOHibernate;
import com.atlassian.crowd.embedded.api.PasswordCredential;
import com.atlassian.crowd.embedded.impl.IdentifierUtils;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.exception.UserAlreadyExistsException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.model.user.InternalUser;
import com.atlassian.crowd.model.user.User;
import com.atlassian.fecru.user.FecruUser;
import com.atlassian.fecru.user.FecruUserDAO;
import com.evbevex.fisheye.user.UserRenamer;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Crowd user DAO that keeps the FishEye/Crucible user records in step with added and renamed Crowd users.
 */
public class CrowdUserDao extends UserDAOHibernate
{
    private static final Logger log = Logger.getLogger(CrowdUserDao.class);

    private final FecruUserDAO userDAO;
    private final UserRenamer userRenamer;

    @Autowired
    public CrowdUserDao(final FecruUserDAO userDAO, final UserRenamer userRenamer) {
        this.userDAO = userDAO;
        this.userRenamer = userRenamer;
    }

    /**
     * Save a new user. First add user to Crowd. Upon success, also save forwarding
     * user in FishEye/Crucible App's internal user database. It is pointed to the
     * newly created Crowd user.
     */
    @Override
    public InternalUser add(final User user, final PasswordCredential credential)
            throws DirectoryNotFoundException, UserAlreadyExistsException {
        // Add user to a Crowd Directory
        final InternalUser added = super.add(user, credential);

        // Only create the forwarding user if no user of that name exists yet
        if (!userDAO.existsAny(added.getName())) {
            // Created only after super.add has succeeded, so a directory add that throws leaves no
            // record here. When a record of that name already exists, it is joined to the new
            // directory user rather than duplicated.
            final FecruUser fecruUser = new FecruUser(added.getName());
            userDAO.create(fecruUser);
            if(!fecruUser.isCrowdBacked()) {
                // This tags the user as Crowd-backed
                fecruUser.setBackingCrowdUser(added);
            }
        } else {
            // the record a deleted user of that name left (with its reviews) is joined to the new one
            userDAO.getByUsername(added.getName()).setBackingCrowdUser(added);
        }

        return added;
    }

    /**
     * Delegates the superclass's renaming, and then copies the old username's content to the new username.
     */
    @Override
    public InternalUser rename(final User user, final String newUsername)
            throws UserNotFoundException, UserAlreadyExistsException
    {
        // Kept so that local records can be moved from this name. A directory rename that throws
        // does so before any local record is touched.
        final String oldUsername = user.getName();
        // may throw a UAE:
        final InternalUser renamed = super.rename(user, newUsername); // rename in Crowd first
        // only continue if this is an actual rename, otherwise we would be renaming to ourself
        if (!IdentifierUtils.equalsInLowerCase(newUsername, oldUsername)) {
            // Case-only changes such as "alice" to "Alice" are skipped above, so local records
            // keep their name. When the new name already has a record, the old records stay under
            // the old name and only a warning is logged.
            if(!userDAO.existsAny(newUsername)) {
                // this is a straight rename, fix the local username
                userRenamer.rename(oldUsername, newUsername);
            } else {
                // a target user already exists, so don't modify it
                log.warn("User with name " + newUsername + " already exists. Not modifying associated FishEye/Crucible user.");
            }
        }
        return renamed;
    }
}
