package com.atlassian.crucible.spi.services;

import com.atlassian.crucible.spi.data.UserData;

/**
 * The users of this instance as plugins see them.
 */
public interface UserService {
    /** The user a committer of a repository is mapped to; NotFoundException when none is. */
    UserData getMappedUser(String repositoryName, String committer) throws ServerException, NotFoundException;
}
