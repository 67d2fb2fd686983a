/*
 * Converts between the user model and the UserData and ReviewerData values the services hand out.
 * It resolves names and principals to users through the user manager and checks whether the
 * effective principal may read a repository. Conversions to data go through one shared function,
 * so a null user becomes null data; conversions back look each user up by name. The access check
 * lets the super user through and asks the user manager about everyone else.
 */
package com.atlassian.crucible.spi.impl;

import com.atlassian.crucible.spi.data.ReviewerData;
import com.atlassian.crucible.spi.data.UserData;
import com.atlassian.crucible.spi.services.NotFoundException;
import com.atlassian.crucible.spi.services.NotPermittedException;
import com.atlassian.fecru.user.EffectiveUserProvider;
import com.atlassian.fecru.user.FecruUser;
import com.evbevex.crucible.model.Principal;
import com.evbevex.crucible.model.Project;
import com.evbevex.crucible.model.ReviewParticipant;
import com.evbevex.crucible.model.managers.ProjectManager;
import com.evbevex.fisheye.config.RepositoryManager;
import com.evbevex.fisheye.config.SpringContext;
import com.evbevex.fisheye.rep.RepositoryHandle;
import com.evbevex.fisheye.user.UserManager;
import com.google.common.base.Function;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Turns users into their service data and back, and checks the current user's access to repositories.
 */
public class DefaultSPIUserUtils implements SPIUserUtils {
    /**
     * Keeps only the user name and the display name, so the page and avatar URLs of the result
     * stay null; being static, it uses none of this instance's managers.
     */
    public static final Function<FecruUser, UserData> USER_TO_USERDATA_FUNCTION = new Function<FecruUser, UserData>() {
        @Override
        public UserData apply(FecruUser user) {
            return user == null ? null : new UserData(user.getUsername(), user.getDisplayName());
        }
    };

    private final UserManager userManager;
    private final EffectiveUserProvider effectiveUserProvider;
    private final RepositoryManager repositoryManager;

    public DefaultSPIUserUtils(UserManager userManager, EffectiveUserProvider effectiveUserProvider,
                               RepositoryManager repositoryManager) {
        this.userManager = userManager;
        this.effectiveUserProvider = effectiveUserProvider;
        this.repositoryManager = repositoryManager;
    }

    @Override
    public UserData createUserData(FecruUser user) {
        return USER_TO_USERDATA_FUNCTION.apply(user);
    }

    @Override
    public ReviewerData createReviewerData(ReviewParticipant reviewer) {
        // The completed flag is the participant's all-complete state. Unlike createUserData, a
        // null user fails here with a NullPointerException in the next overload.
        return createReviewerData(reviewer.getUser(), reviewer.isAllComplete());
    }

    @Override
    public ReviewerData createReviewerData(FecruUser user, boolean completed) {
        return new ReviewerData(user.getUsername(), user.getDisplayName(), completed);
    }

    @Override
    public List<String> getNamesFromUsers(Collection<FecruUser> users) {
        List<String> names = new ArrayList<String>();
        for (FecruUser user : users) {
            names.add(user.getUsername());
        }
        return names;
    }

    @Override
    public Collection<String> getAllowedReviewers(Project project) {
        // The project manager is fetched from the Spring context on each call. Every licensed user
        // is tested, and the list is empty if none is allowed.
        ProjectManager projectManager = SpringContext.getComponent(ProjectManager.class, "projectManager");
        List<String> names = new ArrayList<String>();
        for (FecruUser user : userManager.getLicensedUsers()) {
            if (projectManager.isAllowedReviewer(project, user)) {
                names.add(user.getUsername());
            }
        }
        return names;
    }

    @Override
    public FecruUser getUserFromPrincipal(Principal principal) {
        // Anonymous and super-user principals map to no user and give null; any other principal
        // gives whatever the user manager returns for its user name.
        return Principal.Anonymous.isAnon(principal) || Principal.SuperUser.isSuperUser(principal) ? null
                : userManager.getUser(principal.getUserName());
    }

    @Override
    public FecruUser getUserByName(String name) {
        return userManager.getUser(name);
    }

    @Override
    public Set<UserData> crucibleUsersToUserDataSet(Collection<FecruUser> users) {
        Set<UserData> data = new LinkedHashSet<UserData>();
        for (FecruUser user : users) {
            // The LinkedHashSet keeps input order; a null user adds one null element.
            data.add(createUserData(user));
        }
        return data;
    }

    @Override
    public Set<FecruUser> userDataCollectionToCrucibleUserSet(Collection<UserData> userData) {
        Set<FecruUser> users = new LinkedHashSet<FecruUser>();
        for (UserData data : userData) {
            FecruUser user = getUser(data);
            // Entries that getUser resolves to null, null entries among them, are skipped, so the
            // result can be smaller than the input.
            if (user != null) {
                users.add(user);
            }
        }
        return users;
    }

    @Override
    public FecruUser getUser(UserData userData) {
        return userData == null ? null : userManager.getUser(userData.getUserName());
    }

    @Override
    public boolean hasPermissionToAccess(RepositoryHandle repositoryHandle) {
        Principal principal = effectiveUserProvider.getEffectivePrincipal();
        return Principal.SuperUser.isSuperUser(principal) || userManager.hasPermissionToAccess(principal, repositoryHandle);
    }

    @Override
    public void requireUserHasPermissionToAccess(String repositoryName) {
        RepositoryHandle handle = repositoryManager.getRepository(repositoryName);
        // An unknown name is reported as not found before any permission check, so a missing
        // repository and a forbidden one raise different exceptions.
        if (handle == null) {
            throw new NotFoundException("No repository named " + repositoryName);
        }
        if (!hasPermissionToAccess(handle)) {
            throw new NotPermittedException("You may not read the repository " + repositoryName);
        }
    }
}
