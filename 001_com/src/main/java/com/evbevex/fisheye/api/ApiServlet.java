package com.evbevex.fisheye.api;

import com.atlassian.crucible.spi.rpc.data.LoginResult;
import com.evbevex.fisheye.user.UserLogin;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The remote API's REST encoding at {@code /api/rest/COMMAND}.
 */
public class ApiServlet extends HttpServlet {
    /**
     * The callers of an instance that has no users yet: no token is valid, no one is logged in and no login
     * succeeds, so every caller is anonymous.
     */
    static final BaseApiHandler.Context NO_USERS = new BaseApiHandler.Context() {
        public UserLogin checkAuth(String token) {
            return null;
        }

        public UserLogin getUser() {
            return null;
        }

        public LoginResult login(String username, String password) {
            return new LoginResult(null, "authentication failed for " + username);
        }

        public void logout(UserLogin user) {
        }
    };

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        new ApiImplementation(new RestApiHandler(req, resp, NO_USERS)).handle();
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        doGet(req, resp);
    }
}
