/*
 * Each GET or POST wraps the request and response in a REST handler with a UserContext and runs
 * the API implementation on it; POST is handled exactly as GET. UserContext answers the handler's
 * auth questions through the configured user manager, using the request and response of that call.
 */
package com.evbevex.fisheye.api;

import com.atlassian.crucible.spi.rpc.data.LoginResult;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.LicensePolicyException;
import com.evbevex.fisheye.user.LoginCookieToken;
import com.evbevex.fisheye.user.UserLogin;
import com.evbevex.fisheye.user.UserManager;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The remote API's REST encoding at {@code /api/rest/COMMAND}.
 */
public class ApiServlet extends HttpServlet {
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        new ApiImplementation(new RestApiHandler(req, resp, new UserContext(req, resp))).handle();
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        doGet(req, resp);
    }

    /**
     * The callers of a request as the user manager knows them: a login gives a "remember me" token, which is the
     * auth token of later calls, and a logout deletes it.
     */
    static class UserContext implements BaseApiHandler.Context {
        private final HttpServletRequest req;
        private final HttpServletResponse resp;
        /**
         * Looked up from the global config each time a context is built, that is, once per
         * request.
         */
        private final UserManager userManager = AppConfig.getsConfig().getUserManager();

        UserContext(HttpServletRequest req, HttpServletResponse resp) {
            this.req = req;
            this.resp = resp;
        }

        public UserLogin checkAuth(String token) {
            // A token that does not decode gives null without consulting the user manager.
            LoginCookieToken cookieToken = LoginCookieToken.decode(token);
            return cookieToken == null ? null : userManager.login(req, resp, cookieToken);
        }

        public UserLogin getUser() {
            return userManager.getCurrentUser(req);
        }

        public LoginResult login(String username, String password) throws LicensePolicyException {
            UserLogin user = userManager.login(req, resp, username, password, true);
            // Failure is reported when there is no user or no cookie; on success the encoded
            // cookie token becomes the auth token for later calls.
            return user == null || user.getCookie() == null ? new LoginResult(null, "authentication failed for " + username)
                    : new LoginResult(user.getCookie().getLoginCookieToken().encode(), null);
        }

        public void logout(UserLogin user) {
            userManager.logout(req, resp);
        }
    }
}
