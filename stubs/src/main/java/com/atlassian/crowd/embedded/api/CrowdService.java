// Stand-in for the embedded Crowd library (the maker's sign-in service): the program's view of its users and groups.
package com.atlassian.crowd.embedded.api;

import com.atlassian.crowd.exception.InvalidCredentialException;
import com.atlassian.crowd.exception.InvalidUserException;
import com.atlassian.crowd.exception.OperationNotPermittedException;
import com.atlassian.crowd.exception.embedded.InvalidGroupException;
import com.atlassian.crowd.search.query.entity.EntityQuery;

public interface CrowdService {
    /**
     * This declares no failure exceptions, unlike Crowd, whose authenticate throws
     * FailedAuthenticationException when a sign-in fails.
     */
    User authenticate(String name, String credential);

    User getUser(String name);

    User addUser(User user, String credential) throws InvalidUserException, InvalidCredentialException, OperationNotPermittedException;

    User updateUser(User user) throws InvalidUserException, OperationNotPermittedException;

    void updateUserCredential(User user, String credential) throws InvalidCredentialException, OperationNotPermittedException;

    User renameUser(User user, String newUsername) throws InvalidUserException, OperationNotPermittedException;

    boolean removeUser(User user) throws OperationNotPermittedException;

    Group getGroup(String name);

    Group addGroup(Group group) throws InvalidGroupException, OperationNotPermittedException;

    boolean removeGroup(Group group) throws OperationNotPermittedException;

    boolean isUserMemberOfGroup(String userName, String groupName);

    void addUserToGroup(User user, Group group) throws OperationNotPermittedException;

    <T> Iterable<T> search(EntityQuery<T> query);
}
