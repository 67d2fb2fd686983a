package com.evbevex.fisheye.user;

import com.atlassian.crucible.spi.services.NotFoundException;
import com.atlassian.fecru.page.Page;
import com.atlassian.fecru.page.PageRequest;
import com.atlassian.fecru.user.FecruUser;
import com.atlassian.fecru.user.GroupName;
import com.evbevex.crucible.model.Principal;
import com.evbevex.fisheye.LicensePolicyException;
import com.evbevex.fisheye.rep.RepositoryHandle;

import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.function.Function;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The users of this instance and who is logged in.
 */
public interface UserManager {
    /** The request attribute telling why a login failed. */
    String LOGIN_ERROR = UserManager.class.getName() + ".LOGIN_ERROR";

    /** User names: letters, digits, underscore, at, dot, dash or backslash. */
    Pattern USERNAME_PATTERN = Pattern.compile("[\\p{L}\\p{N}_@.\\\\-]+");

    /** How user names compare. */
    Function<String, String> USERNAME_NORMALIZATION = name -> name.toLowerCase(Locale.ENGLISH);

    enum LoginError {
        EXCEEDED_MAX_LOGIN_ATTEMPTS
    }

    /** Logs the user in with a password; the login, or null when refused (a wrong password counts a failure). */
    UserLogin login(HttpServletRequest req, HttpServletResponse resp, String username, String password, boolean rememberme)
            throws LicensePolicyException;

    /** Logs in with a "remember me" or pre-cooked URL token; null when it doesn't match. */
    UserLogin login(HttpServletRequest req, HttpServletResponse resp, LoginCookieToken token);

    void logout(HttpServletRequest req, HttpServletResponse resp);

    UserLogin getCurrentUser(HttpServletRequest req);

    /** The request's user, logged out (null) when no longer enabled and licensed. */
    UserLogin validateCurrentUser(HttpServletRequest req, HttpServletResponse response);

    UserLogin createTrustedUserLogin(String username, boolean forceExactMatch, boolean allowAutoAdd) throws LicensePolicyException;

    boolean hasUserExceededLoginAttempts(String userName);

    void resetFailedLoginAttempts(String username);

    /** Adds a user (the FishEye licence must be present); with addToDefaultGroups it joins the licensed groups. */
    FecruUser addUser(String username, String displayName, String email, String password, boolean addToDefaultGroups)
            throws LicensePolicyException;

    void renameUser(String oldname, String newname);

    void deleteUser(String username, boolean removeUserMappings);

    void changePassword(String username, String newPassword);

    FecruUser getUser(String username);

    FecruUser getUserById(int userKey);

    Optional<FecruUser> getEnabledUser(String username);

    FecruUser getLicensedUser(String username);

    FecruUser getLicensedUser(int userKey);

    boolean existsEnabledUser(String username);

    Page<FecruUser> searchUsers(UserSearchCriteria userSearchCriteria, PageRequest pageRequest);

    Page<GroupInfo> searchGroups(GroupSearchCriteria groupSearchCriteria, PageRequest pageRequest);

    boolean groupExists(GroupName group);

    GroupInfo ensureGroupExists(GroupName group) throws NotFoundException;

    GroupInfo addGroup(GroupName group);

    void deleteGroup(GroupName group);

    void setAdminGroup(GroupName group, boolean isAdmin);

    boolean hasSysAdminPrivileges(String username);

    /** Whether the user logged in on the request is a system administrator. */
    boolean hasSysAdminPrivileges(HttpServletRequest request);

    boolean hasPermissionToAccess(Principal user, RepositoryHandle handle);

    boolean canUpdateUser(String username);

    boolean isPasswordlessAuthenticationEnabled();

    boolean isCrucibleEnabled(String username);

    List<FecruUser> getLicensedUsers();

    String getUsernameByEmail(String email);

    boolean deleteUserAndRemoveCommitterMappings(String username);

    boolean deleteMultipleUsersAndRemoveCommitterMappings(List<String> usernames);

    java.security.Principal resolve(String username);
}
