package com.atlassian.crucible.spi.impl;

import com.atlassian.crucible.spi.data.ReviewerData;
import com.atlassian.crucible.spi.data.UserData;
import com.atlassian.fecru.user.FecruUser;
import com.evbevex.crucible.model.Principal;
import com.evbevex.crucible.model.Project;
import com.evbevex.crucible.model.ReviewParticipant;
import com.evbevex.fisheye.rep.RepositoryHandle;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Turns users and participants into their service data, and back.
 */
public interface SPIUserUtils {
    UserData createUserData(FecruUser user);

    ReviewerData createReviewerData(ReviewParticipant reviewer);

    /**
     * Here the caller supplies the completed flag; the ReviewParticipant overload has no such
     * argument.
     */
    ReviewerData createReviewerData(FecruUser user, boolean completed);

    List<String> getNamesFromUsers(Collection<FecruUser> users);

    /** The names of the users who may review in the project. */
    Collection<String> getAllowedReviewers(Project project);

    FecruUser getUserFromPrincipal(Principal principal);

    FecruUser getUserByName(String name);

    /**
     * The result is a set, so users that turn into equal UserData collapse into one entry.
     */
    Set<UserData> crucibleUsersToUserDataSet(Collection<FecruUser> users);

    /**
     * The reverse of crucibleUsersToUserDataSet; equal users again collapse into one.
     */
    Set<FecruUser> userDataCollectionToCrucibleUserSet(Collection<UserData> userData);

    FecruUser getUser(UserData userData);

    /**
     * Answers without throwing; requireUserHasPermissionToAccess is the form that throws
     * NotPermittedException.
     */
    boolean hasPermissionToAccess(RepositoryHandle repositoryHandle);

    /** @throws com.atlassian.crucible.spi.services.NotPermittedException when the current user may not read it */
    void requireUserHasPermissionToAccess(String repositoryName);
}
