/*
 * Builds the authenticator used for config.xml's security settings, backed entirely by the
 * embedded Crowd directory. Password checks, token recreation and still-valid checks all go to
 * crowdService, and token() turns the directory's User into an AuthTok of type EMBEDDED_CROWD.
 */
package com.evbevex.fisheye.user;

import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.fecru.user.AuthType;
import com.evbevex.fisheye.config1.SecurityType;
import com.evbevex.fisheye.rep.RepositoryHandle;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Makes the authenticator of config.xml's security: the users of the embedded directory, by password.
 */
public class AuthenticationFactory {
    private final CrowdService crowdService;

    public AuthenticationFactory(CrowdService crowdService) {
        this.crowdService = crowdService;
    }

    public Auth getAuth(SecurityType security) {
        return new Auth() {
            public AuthType getAuthType() {
                return AuthType.EMBEDDED_CROWD;
            }

            public boolean getAutoAdd() {
                return false;
            }

            public AuthTok authenticate(String username, String password, HttpServletRequest req, HttpServletResponse resp) {
                return token(crowdService.authenticate(username, password));
            }

            public AuthTok recreateAuth(String username) {
                User user = crowdService.getUser(username);
                // Only an existing, active user gets a token, so a deactivated account can no
                // longer be recreated without a password.
                return user != null && user.isActive() ? token(user) : null;
            }

            public AuthTok getToken(HttpServletRequest req, HttpServletResponse resp) {
                return null;
            }

            public boolean isRequestUserStillValid(UserLogin user, HttpServletRequest req, HttpServletResponse resp) {
                // Looks the user up again on each check, so a user deleted or deactivated in the
                // directory stops being valid.
                return recreateAuth(user.getUsername()) != null;
            }

            public boolean hasPermissionToAccess(AuthTok tok, boolean loggedInAccessAllowed, RepositoryHandle handle) {
                // The repository handle plays no part here: access depends only on whether
                // logged-in access is allowed and whether a token exists.
                return loggedInAccessAllowed && tok != null;
            }

            public boolean isValidPassword(String username, String password) {
                return crowdService.authenticate(username, password) != null;
            }

            public void logout(UserLogin user, HttpServletRequest req, HttpServletResponse resp) {
            }

            public void close() {
            }
        };
    }

    private static AuthTok token(User user) {
        // A null user maps to a null token, which authenticate passes on to its caller.
        return user == null ? null : new AuthTok(AuthType.EMBEDDED_CROWD, user.getName(), user.getDisplayName(), user.getEmailAddress());
    }
}
