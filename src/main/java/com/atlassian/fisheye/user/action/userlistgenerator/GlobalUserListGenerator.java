/*
 * Lists every user holding the licensed global permission, each as a UserData person, in the order
 * the user search returns them. completeUserData leaves the list unchanged.
 */
package com.atlassian.fisheye.user.action.userlistgenerator;

import com.atlassian.fecru.license.LicenseManager;
import com.atlassian.fecru.page.OnePageRequest;
import com.atlassian.fecru.user.FecruUser;
import com.atlassian.fisheye.activity.ActivitySearchMonitor;
import com.atlassian.fisheye.user.action.UserData;
import com.atlassian.fisheye.user.action.view.PersonDO;
import com.evbevex.crucible.model.Principal;
import com.evbevex.crucible.model.managers.ReviewManager;
import com.evbevex.fisheye.model.manager.CommitterUserMappingManager;
import com.evbevex.fisheye.rep.RepositoryHandle;
import com.evbevex.fisheye.user.UserManager;
import com.evbevex.fisheye.user.UserSearchCriteria;

import java.util.ArrayList;
import java.util.List;

/**
 * The people of the whole instance: its licensed users.
 */
public class GlobalUserListGenerator implements UserListGenerator {
    private final UserManager userManager;

    public GlobalUserListGenerator(ReviewManager reviewManager, UserManager userManager,
                                   CommitterUserMappingManager committerMappingManager, ActivitySearchMonitor monitor,
                                   Principal currentUser, List<RepositoryHandle> reps, boolean showUserLoc) {
        this.userManager = userManager;
    }

    public List<PersonDO> getEveryone() {
        List<PersonDO> people = new ArrayList<>();
        // OnePageRequest.createNoLimit asks for every match in a single page, so the whole
        // licensed user base is loaded at once.
        for (FecruUser user : userManager.searchUsers(UserSearchCriteria.create()
                .withPermissions(LicenseManager.getLicensedGlobalPermissionType()), OnePageRequest.createNoLimit()).getValues()) {
            people.add(new UserData(user));
        }
        return people;
    }

    public void completeUserData(List<PersonDO> people) {
    }
}
