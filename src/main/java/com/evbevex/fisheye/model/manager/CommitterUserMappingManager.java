package com.evbevex.fisheye.model.manager;

import com.atlassian.fecru.user.FecruUser;
import com.atlassian.fecru.user.FecruUserDAO;
import com.evbevex.fisheye.rep.DbException;

/**
 * Which user a repository's committer is. No explicit mappings are kept (fe_committer_user_mapping holds none
 * yet): a committer is the user of the same name.
 */
public class CommitterUserMappingManager {
    private final FecruUserDAO userDAO;

    public CommitterUserMappingManager(FecruUserDAO userDAO) {
        this.userDAO = userDAO;
    }

    /**
     * The repository name is not consulted. A null committer, an unknown name or a disabled user
     * all give null.
     */
    public FecruUser getUserForCommitter(String repositoryName, String committer) throws DbException {
        FecruUser user = committer == null ? null : userDAO.getByUsername(committer);
        return user != null && user.isEnabled() ? user : null;
    }

    public void deleteAllForUser(String username) {
    }
}
