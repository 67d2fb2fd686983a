package com.evbevex.fisheye.user;

import com.atlassian.fecru.user.FecruUser;
import com.evbevex.crucible.model.Principal;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.rep.RepositoryHandle;

import javax.servlet.http.HttpServletRequest;

/**
 * The user manager of an instance that has no users yet (no "userManager" bean): no user exists, every caller is
 * anonymous, no one is an administrator, and a repository is open when config.xml lets anonymous users see it.
 */
public class AnonymousUserManager implements UserManager {
    public FecruUser getUser(String username) {
        return null;
    }

    public FecruUser getLicensedUser(String username) {
        return null;
    }

    public boolean hasSysAdminPrivileges(HttpServletRequest request) {
        return false;
    }

    public boolean hasPermissionToAccess(Principal user, RepositoryHandle handle) {
        return user == null && AppConfig.getsConfig().getConfig().getSecurity().getAllowAnon()
                && handle.getCfg().isAnonAccessAllowed();
    }
}
