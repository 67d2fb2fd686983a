package com.evbevex.fisheye.web;

import com.evbevex.fisheye.user.UserManager;
import com.opensymphony.webwork.ServletActionContext;
import com.opensymphony.xwork.ActionSupport;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The login form (/login.do) and its target (/login.do: username, password, rememberMe) and logout (/logout.do), through the user
 * manager: a login is kept in the session, and with rememberMe in a "remember" cookie too. A user past the failed
 * logins allowed gets the form again with that reason.
 */
public class LoginAction extends ActionSupport {
    @Resource
    private UserManager userManager;

    private String username;
    private String password;
    private boolean rememberMe;
    public String execute() throws Exception {
        HttpServletRequest request = ServletActionContext.getRequest();
        HttpServletResponse response = ServletActionContext.getResponse();
        // A missing username means the form was only asked for, not submitted, so no login is
        // tried.
        if (username == null) {
            return INPUT; // the login form
        }
        if (userManager.login(request, response, username, password, rememberMe) == null) {
            // The user manager leaves the reason for a failed login on the request. Only a lockout
            // goes back to the form; any other failure gets a bare 401.
            if (request.getAttribute(UserManager.LOGIN_ERROR) == UserManager.LoginError.EXCEEDED_MAX_LOGIN_ATTEMPTS) {
                addActionError("Login failed for " + username
                        + ": too many failed logins, refused until an administrator resets them.");
                // The form is sent with status 401, so the response still reads as a refusal.
                response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
                return INPUT; // the login form with the reason
            }
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Login failed for " + username);
            // NONE, because the error response is already sent and no result may render after it.
            return NONE;
        }
        return SUCCESS;
    }

    public String doLogout() {
        userManager.logout(ServletActionContext.getRequest(), ServletActionContext.getResponse());
        return SUCCESS;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setRememberMe(boolean rememberMe) {
        this.rememberMe = rememberMe;
    }
}
