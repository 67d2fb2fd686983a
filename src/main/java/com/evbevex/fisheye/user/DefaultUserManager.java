package com.evbevex.fisheye.user;

import com.atlassian.crowd.embedded.api.ApplicationFactory;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.embedded.api.OperationType;
import com.atlassian.crowd.embedded.api.PasswordCredential;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.embedded.impl.ImmutableUser;
import com.atlassian.crowd.exception.ApplicationPermissionException;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.exception.InvalidCredentialException;
import com.atlassian.crowd.exception.InvalidUserException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.exception.OperationNotPermittedException;
import com.atlassian.crowd.exception.embedded.InvalidGroupException;
import com.atlassian.crowd.manager.application.ApplicationService;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.crowd.model.user.UserTemplate;
import com.atlassian.crowd.search.EntityDescriptor;
import com.atlassian.crowd.search.builder.QueryBuilder;
import com.atlassian.crowd.search.builder.Restriction;
import com.atlassian.crowd.search.query.entity.EntityQuery;
import com.atlassian.crowd.search.query.entity.restriction.BooleanRestriction;
import com.atlassian.crowd.search.query.entity.restriction.BooleanRestrictionImpl;
import com.atlassian.crowd.search.query.entity.restriction.constants.GroupTermKeys;
import com.atlassian.crucible.spi.TxCallback;
import com.atlassian.crucible.spi.services.NotFoundException;
import com.atlassian.crucible.spi.services.NotPermittedException;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.fecru.license.LicenseManager;
import com.atlassian.fecru.page.OnePageRequest;
import com.atlassian.fecru.page.Page;
import com.atlassian.fecru.page.PageRequest;
import com.atlassian.fecru.properties.UserRepositoryPropertyManager;
import com.atlassian.fecru.user.AuthType;
import com.atlassian.fecru.user.FecruUser;
import com.atlassian.fecru.user.FecruUserDAO;
import com.atlassian.fecru.user.GroupName;
import com.atlassian.fecru.user.LoginCookieDAO;
import com.atlassian.fecru.user.UserListChangedEvent;
import com.atlassian.fecru.utils.collectors.ImmutableCollectors;
import com.atlassian.fisheye.spi.TxTemplate;
import com.atlassian.fisheye.user.permissions.DefaultCurrentUserPermissionManager;
import com.atlassian.fisheye.user.permissions.GlobalPermissionManager;
import com.atlassian.fisheye.user.permissions.GlobalPermissionType;
import com.atlassian.fisheye.user.permissions.cache.RepositoryPermissionCache;
import com.atlassian.plugin.spring.AvailableToPlugins;
import com.atlassian.sal.api.auth.AuthenticationController;
import com.atlassian.security.random.DefaultSecureRandomService;
import com.atlassian.security.random.SecureRandomService;
import com.evbevex.crucible.model.Principal;
import com.evbevex.crucible.model.RepositoryPermission;
import com.evbevex.crucible.model.managers.RepositoryPermissionManager;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.LicensePolicyException;
import com.evbevex.fisheye.config.ConfigException;
import com.evbevex.fisheye.config.RootConfig;
import com.evbevex.fisheye.config1.ConfigDocument;
import com.evbevex.fisheye.config1.SecurityType;
import com.evbevex.fisheye.license.LicenseInfo;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.model.manager.CommitterUserMappingManager;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.RepositoryHandle;
import com.evbevex.fisheye.util.StringUtil;
import com.evbevex.fisheye.web.PreferenceManager;
import com.evbevex.fisheye.web.WatchDAO;
import com.evbevex.fisheye.web.admin.interceptors.LoginInterceptor;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.io.Serializable;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.PostConstruct;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspContext;
import javax.servlet.jsp.PageContext;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.annotation.Transactional;

/**
 * Is responsible for maintaining and validating users and logins.
 */
@AvailableToPlugins(UserManager.class)
@Service("userManager")
public class DefaultUserManager implements UserManager {
    // stored in the user's session on logout, used by the level2 logout
    public static class LastLogin implements Serializable {
        /**
         * Name of the user who just logged out; logout2 reads it to choose whose stored login
         * cookies to delete.
         */
        public final String username;
        /**
         * Wall-clock milliseconds at construction, which happens inside clearLoginTokens at
         * logout; logout2 adds its 120000 ms window to this value.
         */
        public final long tsCreated = System.currentTimeMillis();

        public LastLogin(String username) {
            this.username = username;
        }
    }

    private static final Logger log = Logs.loggerFor(DefaultUserManager.class);

    /**
     * Session key for the LastLogin record, made from the interface's class name plus
     * ".LAST_USER"; clearLoginTokens writes it and logout2 reads and removes it.
     */
    private static final String LASTUSER_SESSION_KEY =
            UserManager.class.getName() + ".LAST_USER";

    /**
     * Remember-me cookie lifetime in seconds, the unit Cookie.setMaxAge expects: 365 * 24 * 60 *
     * 60 = 31,536,000 seconds, one year of 365 days.
     */
    private static final int REMEMBERME_COOKIE_AGE = 365 * 24 * 60 * 60;

    /**
     * One generator shared by all instances; both makeSecureRnd variants lock on this object
     * around nextBytes, so concurrent callers draw from it one at a time.
     */
    private static final SecureRandomService RANDOM = DefaultSecureRandomService.getInstance();

    static {
        // bootstrap the generator
        RANDOM.nextBytes(new byte[1]);
    }

    /**
     * Byte count for session-style tokens; at two hex digits per byte, makeSecureRnd() returns 32
     * characters.
     */
    private static final int NRANDOM_BYTES = 16;
    private final LoginCookieDAO loginCookieDAO;
    private final WatchDAO watchDAO;
    private final FecruUserDAO userDAO;
    private final TxTemplate txTemplate;
    private final AdminUserConfig adminUserConfig;

    private final DirectoryManager directoryManager;
    private final AuthenticationController authenticationController;

    /**
     * Current authentication provider, swapped by reload. It is not final, and most methods call
     * it without a null check, so they rely on init having run; logout and hasPermissionToAccess
     * are the only places that test it for null.
     */
    private Auth mAuth;
    private final AuthenticationFactory authFactory;
    /**
     * Set through setter injection rather than the constructor; only deleteUser uses it, when it
     * is asked to remove committer mappings.
     */
    private CommitterUserMappingManager committerUserMappingManager;
    private final RootConfig rootConfig;
    private final LicenseManager licenseManager;
    private final UserRepositoryPropertyManager userRepositoryPropertyManager;
    private final CrowdService crowdService;
    private final ApplicationService applicationService;
    private final ApplicationFactory applicationFactory;
    private final GroupMembershipManager groupMembershipManager;
    private final GlobalPermissionManager globalPermissionManager;
    private final RepositoryPermissionManager repositoryPermissionManager;
    private final RepositoryPermissionCache repositoryPermissionCache;
    private final EventPublisher eventPublisher;

    /**
     * Only stores the collaborators. No provider exists yet when the constructor returns; the
     * PostConstruct init builds the first one.
     */
    @Autowired
    public DefaultUserManager(LoginCookieDAO loginCookieDAO,
                              WatchDAO watchDAO,
                              FecruUserDAO userDAO,
                              TxTemplate txTemplate,
                              RootConfig rootConfig,
                              AuthenticationFactory authFactory,
                              LicenseManager licenseManager,
                              DirectoryManager directoryManager,
                              @Qualifier("salAuthenticationController") AuthenticationController authenticationController,
                              UserRepositoryPropertyManager userRepositoryPropertyManager,
                              CrowdService crowdService,
                              ApplicationService applicationService,
                              ApplicationFactory applicationFactory,
                              GroupMembershipManager groupMembershipManager,
                              GlobalPermissionManager globalPermissionManager,
                              RepositoryPermissionManager repositoryPermissionManager,
                              AdminUserConfig adminUserConfig,
                              RepositoryPermissionCache repositoryPermissionCache,
                              EventPublisher eventPublisher) throws ConfigException {
        this.loginCookieDAO = loginCookieDAO;
        this.watchDAO = watchDAO;
        this.userDAO = userDAO;
        this.txTemplate = txTemplate;
        this.rootConfig = rootConfig;
        this.licenseManager = licenseManager;
        this.directoryManager = directoryManager;
        this.authenticationController = authenticationController;
        this.userRepositoryPropertyManager = userRepositoryPropertyManager;
        this.crowdService = crowdService;
        this.applicationService = applicationService;
        this.applicationFactory = applicationFactory;
        this.groupMembershipManager = groupMembershipManager;
        this.globalPermissionManager = globalPermissionManager;
        this.repositoryPermissionManager = repositoryPermissionManager;
        this.repositoryPermissionCache = repositoryPermissionCache;
        this.eventPublisher = eventPublisher;
        this.adminUserConfig = adminUserConfig;
        this.authFactory = authFactory;
    }

    @PostConstruct
    void init() throws ConfigException {
        // Runs once after injection, so the first provider comes from the same configuration that
        // later reloads receive.
        reload(rootConfig.getConfig()); // force initial load
    }

    @Autowired
    public void setCommitterUserMappingManager(CommitterUserMappingManager committerUserMappingManager) {
        this.committerUserMappingManager = committerUserMappingManager;
    }

    /**
     * The old provider is closed and the field set to null before the new one is built, so if
     * getAuth throws ConfigException the field stays null and the old provider is not brought
     * back. Listeners then get a UserListChangedEvent, because a different provider may let a
     * different set of users in.
     */
    public void reload(ConfigDocument.Config config) throws ConfigException {
        if (mAuth != null) {
            mAuth.close();
            mAuth = null;
        }

        mAuth = authFactory.getAuth(config.getSecurity());

        eventPublisher.publish(new UserListChangedEvent(this));
    }

    /**
     * Three checks, in order: the stored login's user must still be enabled and licensed; a login
     * made under a different auth type than the current provider is returned without any backend
     * check; and only when SAL asks for authentication on this request is the provider asked
     * whether the user is still valid. A failure at the first or third step clears every login
     * token and returns null.
     */
    public UserLogin validateCurrentUser(HttpServletRequest req, HttpServletResponse response) {
        UserLogin ul = getCurrentUser(req);
        try {
            // let validation fail if this user is disabled or no longer licensed
            if (ul != null) {
                final String name = ul.getUsername();
                // existsLicensedUser requires both an enabled account and the licensed global
                // permission, so disabling a user or taking the licence away ends every existing
                // session on that user's next request.
                if (!existsLicensedUser(name)) {
                    clearLoginTokens(ul, req, response);
                    return null;
                }
            }
        } catch (Exception e) {
            // if the user was deleted we don't want to just barf, we want to log the user out
            log.warn("Problem logging user out", e);
            // Any exception from the licence check or from clearing tokens gives null, so the
            // request goes on as anonymous instead of failing.
            return null;
        }
        // A stored UserLogin whose token came from another provider type, for example one made
        // before a reload switched providers, cannot be checked by the current provider. It stays
        // valid here until the user logs in again.
        if (ul != null && ul.getAuthType() != mAuth.getAuthType()) {
            // the basic credentials for this user are not us, so we can't validate them until they enter the correct credentials.
            // they have to log in to fix this.
            // we can attempt delegated login though.
            return ul;
        }

        if (ul != null) {
            // The backend round trip happens only when the SAL controller says authentication
            // should be attempted for this request, which keeps the provider out of ordinary
            // requests.
            if (authenticationController.shouldAttemptAuthentication(req)) {
                // we are going through authn at the moment - do some more validation
                AuthTok at = ul.getAuthTok();
                if (!isUserStillValid(req, response, ul, at)) {
                    // the user has gone away in the backend auth mechanism
                    // get rid of their tokens as well
                    try {
                        clearLoginTokens(ul, req, response);
                    } catch (DbException e) {
                        log.warn("Problem logging user out", e);
                    }
                    return null;
                }
            }
        }

        return ul;
    }

    /**
     * An AuthenticationException counts as "no longer valid". A provider outage therefore logs out
     * users whose requests reach this check, instead of letting them through unchecked.
     */
    private boolean isUserStillValid(HttpServletRequest request, HttpServletResponse response, UserLogin ul, AuthTok at) {
        try {
            return mAuth.isRequestUserStillValid(ul, request, response);
        } catch (AuthenticationException e) {
            log.error("Problem communicating with the authentication provider " + at.getAuthType(), e);
            return false;
        }
    }

    /**
     * The request attribute comes first because doLogin puts pre-cooked URL logins there and never
     * in the session. getSession(false) keeps this lookup from creating a session for anonymous
     * visitors.
     */
    public UserLogin getCurrentUser(HttpServletRequest req) {
        // See if the user logged in in this request
        UserLogin ulo = (UserLogin) req.getAttribute("feuser");
        if (ulo != null) {
            return ulo;
        }

        // else see if the user logged in in an earlier request
        HttpSession session = req.getSession(false);
        if (session == null) {
            return null; // no current user
        }
        ulo = (UserLogin) session.getAttribute("feuser");
        return ulo;
    }

    /**
     * JSP version of the same two-step lookup, request scope then session scope. Session-scope
     * lookup can throw IllegalStateException when no session exists; that is swallowed and null is
     * returned.
     */
    public UserLogin getCurrentUser(JspContext ctx) {
        UserLogin user = (UserLogin) ctx.getAttribute("feuser", PageContext.REQUEST_SCOPE);
        if (user != null) {
            return user;
        }
        try {
            user = (UserLogin) ctx.getAttribute("feuser", PageContext.SESSION_SCOPE);
        } catch (IllegalStateException e) {
            // thrown by getSession() calls when no session is available
            // nothing to do here.
        }
        return user;
    }

    /**
     * Returns null when nobody is logged in. Otherwise, inside one transaction, the first stored
     * type-2 cookie that findCookies returns for this user, URI and recursive flag is reused, and
     * a new one with a fresh 32-character random value is stored only when none exists, so
     * repeated calls for the same URL give the same cookie.
     */
    public LoginCookie preCookUrl(HttpServletRequest req, final String uri, final boolean allowRecursive) {
        final UserLogin userLogin = getCurrentUser(req);
        if (userLogin == null) {
            return null;
        }

        return txTemplate.execute(new TxCallback<LoginCookie>() {
            public LoginCookie doInTransaction(TransactionStatus status) {
                // The user is loaded inside the transaction by the name held in the current login,
                // so the cookie belongs to the account's stored record.
                FecruUser user = userDAO.getByUsername(userLogin.getUsername());

                // cookie type 2: pre-cooked URL
                final Iterator<LoginCookie> cookiesIt =
                        loginCookieDAO.findCookies(user, null, 2, uri, allowRecursive).iterator();
                if (cookiesIt.hasNext()) {
                    return cookiesIt.next();
                }
                return loginCookieDAO.addCookie(
                        LoginCookie.createPreCookedUrlCookie(
                                user, makeSecureRnd(), uri, allowRecursive));
            }
        });
    }

    public UserLogin login(HttpServletRequest req,
                           HttpServletResponse resp,
                           String username,
                           String password,
                           boolean rememberme
    ) throws LicensePolicyException {
        // A null or empty password is refused before any provider or database call, so blank
        // submissions never reach the backend or the failed-login counter.
        if (password == null || "".equals(password)) {
            return null;
        }
        username = UserUtils.sanitize(username);
        return loginWithSanitizedUserName(req, resp, username, password, rememberme);

    }

    /**
     * Only enabled, licensed users are counted: an unknown, disabled or unlicensed name, or a null
     * name, returns false. The result also depends on the captcha setting read in
     * hasExceededMaxFailedLoginAttempts.
     */
    @Override
    public boolean hasUserExceededLoginAttempts(String userName) {
        if (userName != null) {
            userName = UserUtils.sanitize(userName);
            FecruUser user = getLicensedUser(userName);
            if (user != null) {
                return hasExceededMaxFailedLoginAttempts(user);
            }
        }
        return false;
    }

    private UserLogin loginWithSanitizedUserName(HttpServletRequest req,
                                                 HttpServletResponse resp,
                                                 String username,
                                                 String password,
                                                 boolean rememberMe) throws LicensePolicyException {

        // For a name not yet known locally, getOrImportUser already calls the provider once to
        // learn the account and import it, so a first login authenticates twice: there and again
        // below.
        FecruUser user = getOrImportUser(req, resp, username, password); // auto-import
        if (user == null) {
            log.debug("Login: could not get or import user \"" + username + "\"");
            return null;
        }

        // The lockout check comes before authentication, so a locked account never reaches the
        // provider and a correct password cannot clear the lock. The error code is left on the
        // request for the login page to show.
        if (hasExceededMaxFailedLoginAttempts(user)) {
            req.setAttribute(UserManager.LOGIN_ERROR, UserManager.LoginError.EXCEEDED_MAX_LOGIN_ATTEMPTS);
            log.debug("Login: exceeded max login attempts for \"" + username + "\"");
            return null;
        }

        AuthTok authTok;
        try {
            authTok = mAuth.authenticate(username, password, req, resp);
        } catch (AuthenticationException e) {
            log.error("Could not authenticate user \"" + username + '"', e);
            return null;
        }

        // Only a null token counts as a wrong password and raises the failure counter; an
        // AuthenticationException returns above without counting, so provider outages do not lock
        // accounts.
        if (authTok == null) {
            log.debug("Authentication for user " + username + " failed");
            incrementFailedLoginsCount(user);
            return null;
        }
        // This runs after a successful authentication, so a correct password for a disabled or
        // unlicensed account still fails, and the failure counter does not rise.
        if (!existsLicensedUser(username)) {
            log.debug("Login: " + username + " is not active or doesn't have required global permission to access " +
                    AppConfig.getProductName());
            return null;
        }
        // Null when remember-me was not asked for; doLogin then sends a deleting remember cookie
        // in place of a new one.
        final LoginCookie loginCookie = createRememberMeCookie(user, rememberMe);

        return doLogin(req, resp, user, authTok, loginCookie);
    }

    /**
     * Returns whether this user has exceeded the maximum failed login attempts allowed.
     *
     * @param user A FecruUser object, never <code>null</code>.
     */
    private boolean hasExceededMaxFailedLoginAttempts(FecruUser user) {
        // Locking applies only when login captcha is enabled, and the comparison is strict: with a
        // maximum of 3, counts 0 to 3 are allowed and the fourth failure (count 4) locks. Settings
        // are read through the static AppConfig, not the injected rootConfig.
        final long failedLoginAttempts = user.getFailedLoginAttempts();
        SecurityType security = AppConfig.getsConfig().getConfig().getSecurity();
        return security.getEnableLoginCaptcha() && failedLoginAttempts > security.getMaxLoginFailures().longValue();
    }

    /**
     * Increases failed logins count for the given user + logs that.
     *
     * @param user A FecruUser object, never {@code null}.
     */
    private void incrementFailedLoginsCount(FecruUser user) {
        // The new count is the value stored on the loaded user plus one, for example 2 becomes 3,
        // and it is written back through the DAO.
        final long previousCount = user.getFailedLoginAttempts();
        final long newCount = previousCount + 1;
        userDAO.updateFailedLoginAttempts(user, newCount);

        log.debug("User " + user + " now has " + newCount + " failed login attempts");
    }

    /**
     * Creates an instance of a RememberMe cookie in database if the user checked that option.
     *
     * <p>This method returns <code>null</code> when the user chose to not remember the
     * session, i.e. the client didn't ask for that.
     *
     * @param user       A FecruUser object, never <code>null</code>.
     * @param rememberMe Whether the remember me option was set.
     * @return <code>null</code> if remember me wasn't requested, not <code>null</code> otherwise.
     */
    LoginCookie createRememberMeCookie(@Nonnull final FecruUser user, boolean rememberMe) {
        // Without remember-me nothing is written to the database. When it is requested, the new
        // type-1 row holds a random 32-character token, never the password.
        if (!rememberMe) {
            return null;
        }

        // store the token, not the password.
        return txTemplate.execute(new TxCallback<LoginCookie>() {
            public LoginCookie doInTransaction(TransactionStatus status) {
                return loginCookieDAO.addCookie(
                        LoginCookie.createRememberMeCookie(user, makeSecureRnd()));
            }
        });
    }

    /**
     * The transaction finds the stored cookie by user name and login id and lets
     * LoginCookie.matches compare it with the presented token and request. Any miss gives null,
     * and a mismatch is logged with the remote address and URI. The user must then still be
     * licensed and the provider must recreate a token without a password before doLogin runs.
     */
    public UserLogin login(final HttpServletRequest req, HttpServletResponse resp, final LoginCookieToken given)  {
        if (given == null) {
            return null;
        }

        final LoginCookie expected = txTemplate.execute(new TxCallback<LoginCookie>() {
            public LoginCookie doInTransaction(TransactionStatus status) {
                FecruUser fuser = userDAO.getByUsername(given.getUsername());
                if (fuser == null) {
                    return null;
                }
                final LoginCookie lc = loginCookieDAO.findCookie(fuser, given.getLoginId());
                if (lc == null) {
                    return null;
                }

                if (!lc.matches(given, req)) {
                    log.info(String.format("attempt to login using expired/invalid token \"%s\" from %s to URL %s",
                            given.getUsername(), req.getRemoteAddr(), req.getRequestURI()));
                    return null;
                }
                return lc;
            }
        });
        if (expected == null) {
            return null;
        }
        // The user is looked up again by the name stored with the cookie, so a valid cookie does
        // not let a disabled or unlicensed user back in.
        FecruUser fu = getLicensedUser(expected.getUser().getUsername());
        if (fu == null) {
            return null;
        }

        AuthTok at = null;
        try {
            // recreateAuth builds a token from the username alone. An exception is only logged,
            // leaving at null, so it takes the same "log in again" path as a provider that
            // refuses.
            at = mAuth.recreateAuth(fu.getUsername());
        } catch (AuthenticationException e) {
            log.error("Communication error with " + mAuth.getAuthType(), e);
        }
        if (at == null) {
            log.info(String.format("cannot re-authenticate user \"%s\". They will need to login again", fu.getUsername()));
            return null;
        }
        // The matched cookie is passed on, so doLogin re-sends a remember-me cookie with a fresh
        // one-year lifetime, or binds a pre-cooked login to this request only.
        return doLogin(req, resp, fu, at, expected);
    }

    /**
     * When the user is missing locally and the provider allows auto-add, the user is imported and
     * then fetched again through getLicensedUser. An import that does not also give the licensed
     * permission therefore still yields null.
     */
    private FecruUser getOrImportDelegatedUser(AuthTok authTok) throws LicensePolicyException {
        final String username = UserUtils.sanitize(authTok.getUsername());
        //check whether the user we got back really exists - if not and auto-add is enabled, import it
        FecruUser fu = getLicensedUser(username);
        if (fu == null && mAuth.getAutoAdd()) {
            fu = importUser(authTok);
            return fu == null ? null : getLicensedUser(fu.getUsername());
        }
        return fu;
    }

    /**
     * Fetches the corresponding FecruUser if the user already exists otherwise creates a user in the repository.
     * Has to be used in places where authentication succeeded
     *
     * @param username is not sanitized
     */
    @Nullable
    private FecruUser getOrImportUser(HttpServletRequest req, HttpServletResponse resp, String username, String password) throws LicensePolicyException {

        // An existing local user is returned at once without authenticating, even if disabled; the
        // callers check status and licence afterwards. Only an unknown name leads to a provider
        // call, and then only a non-null token leads to a lookup or import.
        username = UserUtils.sanitize(username);
        FecruUser fu = getUser(username);
        if (fu == null) {
            log.debug("Login: attempting to import user \"" + username + "\"");
            AuthTok authTok = null;
            try {
                authTok = mAuth.authenticate(username, password, req, resp);
            } catch (AuthenticationException e) {
                log.error("Could not authenticate user \"" + username + '"', e);
            }
            if (authTok != null) {
                // The provider may report a different account name than the one typed; when the
                // sanitized forms differ, the local lookup and any import use the provider's name.
                if (!username.equals(UserUtils.sanitize(authTok.getUsername()))) {
                    // the actual username may differ from the one used to log in
                    fu = getUser(UserUtils.sanitize(authTok.getUsername()));
                }
                // Import happens only when the provider allows auto-add; otherwise an unknown user
                // stays null and login fails.
                if (fu == null && mAuth.getAutoAdd()) {
                    fu = importUser(authTok);
                }
            }
        }
        return fu;
    }

    @VisibleForTesting
    protected FecruUser importUser(AuthTok authTok) {
        String sanitizedUserName = UserUtils.sanitize(authTok.getUsername());
        if (isPasswordAdminSpecialUserName(sanitizedUserName)) {
            log.warn("Ignoring user in the import process because of invalid user name: '" + sanitizedUserName + "'");
            return null;
        }
        log.debug("auto-import user: \"" + sanitizedUserName + "\"");

        return txTemplate.execute(status -> {
            boolean createdUser = false;
            // create user in Crowd if not already present in Crowd
            if (crowdService.getUser(sanitizedUserName) == null) {
                final User user = new ImmutableUser.Builder()
                        .name(sanitizedUserName)
                        .displayName(authTok.getDisplayName())
                        .emailAddress(authTok.getEmail())
                        .toUser();
                addCrowdUser(user, null);
                createdUser = true;
            } else {
                log.debug("FecruUser " + sanitizedUserName + " already exists, not creating");
            }

            if (createdUser) {
                tryAddUserToDefaultGroups(sanitizedUserName);
            }

            eventPublisher.publish(new UserListChangedEvent(DefaultUserManager.this));
            return userDAO.getByUsername(sanitizedUserName);
        });
    }

    /**
     * Asks the provider for a token taken from the request itself, with no password involved. On
     * success the login goes into both the request attribute and a session created on demand, so
     * later requests find it through getCurrentUser.
     */
    public UserLogin tryRequestDelegatedLogin(HttpServletRequest request, HttpServletResponse response) throws LicensePolicyException {
        AuthTok at = null;
        try {
            at = mAuth.getToken(request, response);
        } catch (AuthenticationException e) {
            log.error("Could not retrieve the authentication token", e);
        }
        if (at == null) {
            return null;
        }

        FecruUser feUser = getOrImportDelegatedUser(at);
        if (feUser == null) {
            return null;
        }

        final UserLogin ul = new UserLogin(feUser, at, null);
        request.setAttribute("feuser", ul);

        // It's a good idea to set our "global" cookie here, since the Auth objects know nothing about those.
        PreferenceManager.touchCookie(request, response);

        // remember this login info in the session
        HttpSession session = request.getSession(true);
        session.setAttribute("feuser", ul);

        return ul;
    }

    /**
     * The name is tried exactly as given first. Only when that fails and forceExactMatch is false
     * is the sanitized form tried; with forceExactMatch true the raw name is the only attempt.
     */
    public UserLogin createTrustedUserLogin(final String username,
                                            final boolean forceExactMatch,
                                            final boolean allowAutoAdd
    ) throws LicensePolicyException {
        //try to get the user as it was passed in
        final UserLogin trustedUserLogin = createTrustedUserLoginImpl(username, allowAutoAdd);

        if (!forceExactMatch && trustedUserLogin == null) {
            //try to get the user with the sanitized user name
            return createTrustedUserLoginImpl(UserUtils.sanitize(username), allowAutoAdd);
        } else {
            return trustedUserLogin;
        }
    }

    public UserLogin createTrustedUserLogin(String username) throws LicensePolicyException {
        // Delegates with forceExactMatch set and auto-add allowed, so only the raw name is tried.
        return createTrustedUserLogin(username, true, true);
    }


    private UserLogin createTrustedUserLoginImpl(String username, final boolean allowAutoAdd) throws LicensePolicyException {
        // Neither the request nor the session is touched: the caller gets a UserLogin built from
        // the local user and a provider token. A provider that will not recreate a token gives
        // null even when the user exists locally.
        FecruUser user = getLicensedUser(username);

        AuthTok authTok = null;
        // try to login as the surrogate first
        try {
            authTok = mAuth.recreateAuth(username);
        } catch (AuthenticationException e) {
            log.error("Communication error with " + mAuth.getAuthType(), e);
            // ignored
        }
        if (authTok == null) {
            return null;
        }
        // Import is tried only for an unknown or unlicensed user when auto-add is allowed;
        // getOrImportDelegatedUser may still return null.
        if (user == null && allowAutoAdd) {
            user = getOrImportDelegatedUser(authTok);
        }
        return (null == user) ? null : new UserLogin(user, authTok, null);
    }

    public void logout(HttpServletRequest req, HttpServletResponse resp) {
        UserLogin login = getCurrentUser(req);
        // Local tokens are cleared before the provider is told, so the session and remember cookie
        // are gone even if the provider logout fails or mAuth is null.
        clearLoginTokens(login, req, resp);
        if (login != null && mAuth != null) {
            try {
                mAuth.logout(login, req, resp);
            } catch (AuthenticationException e) {
                log.error("Could not logout the user", e);
            }
        }
    }

    /**
     * Works with a null login too: the request attribute, the session entries and the browser
     * remember cookie are cleared anyway. The LastLogin record and the database cookie removal
     * need a non-null login, and LastLogin also needs an existing session.
     */
    private void clearLoginTokens(UserLogin login, HttpServletRequest req, HttpServletResponse resp) {
        req.removeAttribute("feuser"); // in case this login transaction wasn't complete
        HttpSession session = req.getSession(false);
        if (session != null) {
            session.removeAttribute("feuser");
            session.removeAttribute(LoginInterceptor.SESSION_KEY);
            // record the last person we logged in as before clearing out their session
            if (login != null) {
                LastLogin lastLogin = new LastLogin(login.getUsername());
                session.setAttribute(LASTUSER_SESSION_KEY, lastLogin);
            }
        }

        // It's a good idea to set our "global" cookie here, since the Auth objects know nothing about those.
        PreferenceManager.touchCookie(req, resp);

        // clear the "remember me" cookie.
        Cookie c = newRememberMeHttpCookie(req, "");
        // The deleting cookie has the same name and path as the one doLogin sets, because both
        // come from newRememberMeHttpCookie; a zero max age tells the browser to drop it.
        c.setMaxAge(0); // delete the cookie
        resp.addCookie(c);

        // clear the db copy of the token so it can't be re-used.
        if (login != null && login.getCookie() != null) {
            final LoginCookie lc = login.getCookie();
            txTemplate.execute(new TxCallback<Void>() {
                public Void doInTransaction(TransactionStatus status) {
                    loginCookieDAO.deleteCookie(lc.getUser(), lc.getLoginId());
                    return null;
                }
            });
        }
    }

    /**
     * Second-level logout: if the user of this session logged out less than two minutes ago,
     * the session is invalidated and that user's login cookies are deleted as specified.
     *
     * @param clearRemember  clear persistent login cookies
     * @param clearPrecooked clear single-action login cookies
     */
    public void logout2(HttpServletRequest req, HttpServletResponse resp, boolean clearRemember, boolean clearPrecooked) {
        // The session is invalidated as soon as a LastLogin is found, even when the window has
        // passed. Cookie deletion then happens only within 120 seconds: a logout at time t
        // followed by this call at t+90 s deletes the cookies, at t+150 s it does not.
        PreferenceManager.touchCookie(req, resp);

        final HttpSession sess = req.getSession(false);
        if (sess == null) {
            return;
        }

        LastLogin lastLogin = (LastLogin) sess.getAttribute(LASTUSER_SESSION_KEY);
        if (lastLogin == null) {
            return;
        }
        sess.removeAttribute(LASTUSER_SESSION_KEY);
        sess.invalidate();

        // 120 * 1000 = 120,000 milliseconds, the two minutes in the method's documentation,
        // compared with System.currentTimeMillis.
        final long LOGOUT2_TIMEOUT = 120 * 1000; // milliseconds
        long expires = lastLogin.tsCreated + LOGOUT2_TIMEOUT;
        if (System.currentTimeMillis() > expires) {
            return;
        }

        String username = lastLogin.username;
        log.debug("level2 logout for \"" + username + "\"");
        logout2User(username, clearRemember, clearPrecooked);
    }

    /**
     * All stored cookies of the chosen kinds are deleted in one transaction, across every browser.
     * An unknown username does nothing.
     */
    public void logout2User(final String username, final boolean clearRemember, final boolean clearPrecooked) {
        txTemplate.execute(new TxCallback<Void>() {
            public Void doInTransaction(TransactionStatus status) {
                final FecruUser user = userDAO.getByUsername(username);
                if (user != null) {
                    // cookie type 1: remember me, type 2: pre-cooked URL
                    if (clearRemember) {
                        loginCookieDAO.deleteCookies(user, 1);
                    }
                    if (clearPrecooked) {
                        loginCookieDAO.deleteCookies(user, 2);
                    }
                }
                return null;
            }
        });
    }

    private UserLogin doLogin(HttpServletRequest req,
                              HttpServletResponse resp,
                              FecruUser feuser,
                              AuthTok auth,
                              LoginCookie lc
    ) {


        // only set authtok into User or session if it was NOT a pre-cooked URL login
        // If it was a pre-cooked url, it applies to the request only.
        final boolean isRememberme = lc != null && lc.getType() == 1;
        // lc is null for password logins without remember-me, and for delegated logins; both flags
        // are then false and the login goes into the session.
        final boolean isPreCooked = lc != null && lc.getType() == 2;

        // Every non-remember-me login, pre-cooked URL logins included, sends a deleting remember
        // cookie, so only a type-1 login leaves one in the browser.
        if (isRememberme) {
            String val = lc.getLoginCookieToken().encode();
            Cookie c = newRememberMeHttpCookie(req, val);
            c.setMaxAge(REMEMBERME_COOKIE_AGE);
            resp.addCookie(c);
        } else {
            Cookie c = newRememberMeHttpCookie(req, "");
            c.setMaxAge(0); // delete the cookie
            resp.addCookie(c);
        }

        UserLogin user = new UserLogin(feuser, auth, lc);

        // A pre-cooked login is put only on the request attribute, which getCurrentUser checks
        // first, and no session is created, so the link's access ends with the request.
        if (isPreCooked) {
            // only set this login into the request attributes (don't touch cookies or sessions)
            // this means the login only applies to this one request
            req.setAttribute("feuser", user);
        } else {
            PreferenceManager.touchCookie(req, resp);

            // add this login into the session store
            HttpSession session = req.getSession(true);
            session.setAttribute("feuser", user);
        }

        return user;
    }

    /**
     * Centralised definition of a "remember me" cookie.
     */
    private static Cookie newRememberMeHttpCookie(HttpServletRequest req, String val) {
        // The cookie path must not be empty, so a root deployment uses "/": a context path ""
        // gives "/", while "/fecru" stays "/fecru". The Secure flag is set only when the request
        // itself came over a secure connection.
        Cookie c = new Cookie("remember", val);
        c.setComment("__HTTP_ONLY__"); // HttpOnly, as Jetty 7 (servlet 2.5) takes it
        if (req.isSecure()) {
            c.setSecure(true);
        }
        String ctxPath = req.getContextPath();
        if (ctxPath.length() == 0) {
            ctxPath = "/";
        }
        c.setPath(ctxPath);
        return c;
    }

    /**
     * Generates a random value useful for session cookies
     *
     * @return a random hex-encoded value
     */
    public String makeSecureRnd() {
        // Sixteen random bytes are drawn under the shared lock and hex-encoded into 32 characters.
        byte b[] = new byte[NRANDOM_BYTES];
        synchronized (RANDOM) {
            RANDOM.nextBytes(b);
        }
        return StringUtil.hexEncode(b);
    }

    /**
     * Generates a random value useful for reset-password tokens and other user-friendly codes.
     *
     * @param length The length of the string returned.
     * @return a random hex-encoded string of the given length
     */
    public String makeSecureRnd(int length) {
        // length random bytes give 2 * length hex characters, and the first length are kept:
        // length 8 draws 8 bytes, encodes 16 characters and returns the first 8. Length 0 returns
        // an empty string; a negative length makes the array allocation throw.
        byte b[] = new byte[length];
        synchronized (RANDOM) {
            RANDOM.nextBytes(b);
        }
        return StringUtil.hexEncode(b).substring(0, length);
    }

    @Transactional(readOnly = true)
    public List<String> getAllEnabledUsernames() {
        // Default search criteria with no page limit, asking Crowd for the names only, then copied
        // into an immutable list.
        return ImmutableList.copyOf(searchUsersImpl(UserSearchCriteria.create(), null, String.class));
    }

    public Iterable<String> getAllLicensedUsernames() {
        // Taken from the global permission store rather than Crowd, so it lists every holder of
        // the licensed permission, whether or not the account is enabled.
        return ImmutableList.copyOf(globalPermissionManager.getUsersWithPermission(LicenseManager.getLicensedGlobalPermissionType()));
    }

    @Transactional(readOnly = true)
    @Override
    public Page<FecruUser> searchUsers(UserSearchCriteria userSearchCriteria, PageRequest pageRequest) {
        return searchUsersPage(userSearchCriteria, pageRequest);
    }

    /**
     * Cannot filter after pagination.
     * Need to filter before, but then we cannot use Crowd to paginate & search because permissions are in FishEye DB
     * => Get all candidate users without pagination (but restricted to enabled user of the application/directories) then filter them + paginate them
     */
    private Page<FecruUser> searchUsersPage(UserSearchCriteria userSearchCriteria, PageRequest pageRequest) {
        // Global permissions live in the local database, not in Crowd. Without a permission filter
        // Crowd does the paging; with one, every match is fetched, filtered here and paged by
        // hand. Example: start 20, limit 10 skips the first 20 users that pass the filter and
        // keeps up to 11, and an eleventh result tells the page builder that another page exists.
        final boolean specifiedPermissions = !userSearchCriteria.getGlobalUserPermission().isEmpty();

        final Iterable<User> filteredUsers;
        if (!specifiedPermissions) {
            filteredUsers = searchUsersImpl(userSearchCriteria, pageRequest, User.class);
        } else {
            filteredUsers = StreamSupport.stream(searchUsersImpl(userSearchCriteria, null, User.class).spliterator(), false)
                    .filter(user -> globalPermissionManager.hasPermissions(user.getName(), userSearchCriteria.getGlobalUserPermission()))
                    .skip(pageRequest.getStart()) // pagination of the filtered results
                    .limit(pageRequest.getLimit() + 1) // +1 to find out later if we are in the last page, like search in Crowd does.
                    .collect(ImmutableCollectors.toList());
        }

        // The Crowd users on this page are turned into local FecruUser records before the page is
        // built.
        final Iterable<FecruUser> users = userDAO.loadUsers(filteredUsers);

        return Page.Builder.buildFromLimitPlusOneCollection(ImmutableList.copyOf(users), pageRequest);
    }

    @SuppressWarnings("unchecked")
    private <T> Iterable<T> searchUsersImpl(final UserSearchCriteria userSearchCriteria, @Nullable final PageRequest pageRequest, final Class<T> resultType) {
        final QueryBuilder.PartialEntityQueryWithRestriction<T> query = QueryBuilder
                .queryFor(resultType, EntityDescriptor.user())
                .with(userSearchCriteria.toRestriction());

        final EntityQuery<T> pageQuery;
        if (pageRequest == null) { //query without any pagination
            pageQuery = query.returningAtMost(EntityQuery.ALL_RESULTS);
        } else {
            pageQuery = query.startingAt(pageRequest.getStart()).returningAtMost(pageRequest.getLimit() + 1);
        }
        return crowdService.search(pageQuery);
    }

    @Override
    public Page<GroupInfo> searchGroups(GroupSearchCriteria groupSearchCriteria, PageRequest pageRequest) {
        final EntityQuery<Group> query = QueryBuilder.queryFor(Group.class, EntityDescriptor.group())
                .with(new BooleanRestrictionImpl(BooleanRestriction.BooleanLogic.AND,
                        Restriction.on(GroupTermKeys.ACTIVE).exactlyMatching(true),
                        Restriction.on(GroupTermKeys.NAME).startingWith(Strings.nullToEmpty(groupSearchCriteria.prefix())),
                        Restriction.on(GroupTermKeys.NAME).containing(Strings.nullToEmpty(groupSearchCriteria.namePart()))))
                .startingAt(pageRequest.getStart())
                .returningAtMost(pageRequest.getLimit() + 1);

        final Iterable<Group> groupsFromCrowd = crowdService.search(query);
        final List<GroupInfo> groups = StreamSupport.stream(groupsFromCrowd.spliterator(), false)
                .map(groupToGroupInfo())
                .collect(Collectors.toList());

        return Page.Builder.buildFromLimitPlusOneCollection(groups, pageRequest);
    }

    /**
     * @return a function converting a {@link Group} to a {@link GroupInfo}
     */
    private Function<Group, GroupInfo> groupToGroupInfo() {
        // The admin flag comes from the local admin configuration, not from Crowd, so it reflects
        // setAdminGroup calls.
        return group -> {
            final GroupName groupName = GroupName.create(group);
            return new GroupInfo(groupName, adminUserConfig.isAdminGroup(groupName));
        };
    }

    @Override
    public boolean groupExists(final GroupName group) {
        return getGroupInfo(group).isPresent();
    }


    public Optional<GroupInfo> getGroupInfo(final GroupName group) {
        // Empty when Crowd has no group with this name; otherwise the group is converted with its
        // admin flag.
        return Optional.ofNullable(crowdService.getGroup(group.getName())).map(groupToGroupInfo());
    }

    @Override
    @Transactional
    public GroupInfo addGroup(GroupName group) {
        // The name is checked against GroupName.GROUPNAME_PATTERN before Crowd is called. Crowd's
        // invalid-group error becomes IllegalArgumentException and its permission error becomes
        // NotPermittedException; the new group is then read back to build the result.
        if (!isGroupNameValid(group.getName())) {
            throw new IllegalArgumentException("Invalid group name, allowed characters are: lowercase alphanumeric, underscore, at ('@'), dot, dash or backslash");
        }
        try {
            final Group newGroup = crowdService.addGroup(group);
            return getGroupInfo(GroupName.create(newGroup)).get();
        } catch (InvalidGroupException e) {
            throw new IllegalArgumentException("error adding group " + group, e);
        } catch (OperationNotPermittedException e) {
            throw new NotPermittedException("error adding group " + group, e);
        }
    }

    @Override
    @Transactional
    public void deleteGroup(GroupName group) {
        try {
            // Crowd's permission error becomes NotPermittedException, and no local data is changed
            // here.
            crowdService.removeGroup(group);
        } catch (OperationNotPermittedException e) {
            throw new NotPermittedException("error deleting group " + group, e);
        }
    }

    @Override
    @Transactional
    public void renameUser(String oldname, String newname) {
        // Only the new name is sanitized and validated; the old name must match an existing user
        // as given. Existence checks use local records, then Crowd renames the user built from the
        // old name alone, with its errors mapped to IllegalArgumentException or
        // NotPermittedException.
        String sanitizedNewname = UserUtils.sanitize(newname);
        if (!isUserNameValid(sanitizedNewname)) {
            throw new IllegalArgumentException(
                    new StringBuilder().append("Invalid user name'").append(sanitizedNewname).append("', allowed characters are: ")
                            .append("alphanumeric, underscore, at ('@'), dot, dash or backslash").toString());
        }

        if (null == getUser(oldname)) {
            throw new IllegalArgumentException("User \"" + oldname + "\" does not exist.");
        }
        if (null != getUser(sanitizedNewname)) {
            throw new IllegalArgumentException("User \"" + sanitizedNewname + "\" already exists.");
        }
        try {
            crowdService.renameUser(
                    ImmutableUser.newUser().name(oldname).toUser(), // we only care about the name which should not have changed
                    sanitizedNewname
            );
        } catch (InvalidUserException e) {
            throw new IllegalArgumentException(e);
        } catch (OperationNotPermittedException e) {
            throw new NotPermittedException(e);
        }
    }

    @Transactional
    public FecruUser addUser(String unsanitizedUsername,
                             String displayName,
                             String email,
                             String password,
                             boolean addToDefaultGroups
    ) throws LicensePolicyException {
        // The username is sanitized, validated against USERNAME_PATTERN and the 255-character
        // limit, and rejected only if an enabled user of that name exists, so a disabled account
        // does not block the name here. A missing license or FishEye license throws
        // LicensePolicyException before Crowd is touched.
        final String username = UserUtils.sanitize(unsanitizedUsername);
        Preconditions.checkArgument(
                isUserNameValid(username),
                new StringBuilder().append("Invalid user name '").append(username).append("' allowed characters are: ")
                        .append("alphanumeric, underscore, at ('@'), dot, dash or backslash").toString());

        if (existsEnabledUser(username)) {
            throw new IllegalArgumentException("User named \"" + username + "\" already exists.");
        }

        LicenseInfo license = rootConfig.getLicense();
        if (license == null || license.getFisheyeLicense() == null) {
            throw new LicensePolicyException("Could not add user \"" + username + "\". Your FishEye license is missing or invalid.");
        }

        final User userToCreate = ImmutableUser.newUser()
                .name(username)
                .displayName(displayName)
                .emailAddress(email)
                .toUser();
        // Crowd stores the user and the local record is then read back by name. Default-group
        // membership is optional, and the user-list event fires on every success.
        addCrowdUser(userToCreate, password);

        if (addToDefaultGroups) {
            tryAddUserToDefaultGroups(username);
        }
        eventPublisher.publish(new UserListChangedEvent(this));
        return userDAO.getByUsername(username);
    }

    private void addCrowdUser(User userToCreate, @Nullable String password) {
        // A null password creates the user through the application service with
        // PasswordCredential.NONE, as imported users need no local password; otherwise
        // CrowdService stores the given password. Invalid data becomes IllegalArgumentException,
        // permission errors become NotPermittedException and other Crowd failures become
        // RuntimeException.
        try {
            if (password == null) {
                final UserTemplate newCrowdUser = new UserTemplate(userToCreate);
                applicationService.addUser(applicationFactory.getApplication(), newCrowdUser, PasswordCredential.NONE);
            } else {
                crowdService.addUser(userToCreate, password);
            }
        } catch (InvalidUserException | InvalidCredentialException e) {
            throw new IllegalArgumentException(e);
        } catch (OperationNotPermittedException | ApplicationPermissionException e) {
            throw new NotPermittedException(e);
        } catch (OperationFailedException e) {
            throw new RuntimeException(e);
        }
    }

    private void tryAddUserToDefaultGroups(String username) {
        // The license is used without a null check, so rootConfig must hold one; addUser checks
        // this before it calls here. Each product licensed adds one fixed default group:
        // "fisheye-users" for FishEye and "crucible-users" for Crucible.
        final LicenseInfo license = rootConfig.getLicense();
        addToDefaultGroup(username, license.isFishEye(), GroupName.create("fisheye-users"), "fisheye");
        addToDefaultGroup(username, license.isCrucible(), GroupName.create("crucible-users"), "crucible");
    }

    private void addToDefaultGroup(String username,
                                   boolean isProductLicensed,
                                   GroupName defaultGroup,
                                   String productName) {

        // A successful add is logged only when tryAddUserToGroup returns true; a false result
        // passes without a log line.
        if (isProductLicensed) {
            // attempt to add this user to the default user group of the product
            if (groupMembershipManager.tryAddUserToGroup(defaultGroup, username)) {
                log.debug("Added user " + username + " to default " + productName + " group " + defaultGroup);
            }
        } else {
            log.debug("Not adding user " + username + " to default " + productName + " group " + defaultGroup + " -- no " + productName + " license or the group doesn't exist");
        }
    }

    @Transactional
    public void changePassword(String username, String newPassword) {
        Preconditions.checkNotNull(username, "username");
        // attempt to change it right here
        final User crowdUser = crowdService.getUser(username);
        // A null username or a user unknown to Crowd fails as a precondition error. Crowd's
        // checked exceptions are rethrown unchecked through Throwables.propagate.
        Preconditions.checkArgument(crowdUser != null, "User " + username + " does not exist");

        try {
            crowdService.updateUserCredential(crowdUser, newPassword);
        } catch (InvalidCredentialException | OperationNotPermittedException e) {
            throw Throwables.propagate(e);
        }

        // Every stored login cookie of the user is then deleted, so remember-me sessions and
        // pre-cooked links made with the old password stop working.
        final FecruUser cruUser = userDAO.getByUsername(username);
        // we need to delete any login cookies that were in place.
        loginCookieDAO.deleteCookiesForUser(cruUser);
    }

    @Transactional
    public void requestPasswordReset(String username, String passwordResetSRnd) {
        Preconditions.checkNotNull(username, "username");
        // The token and the current time are saved together on the local user; an unknown username
        // throws IllegalArgumentException.
        final FecruUser fecruUser = userDAO.getByUsername(username);
        if (null == fecruUser) {
            throw new IllegalArgumentException("User \"" + username + "\" does not exist.");
        }
        userDAO.updatePasswordResetSrnd(fecruUser, passwordResetSRnd, System.currentTimeMillis());
    }

    @Transactional
    public void resetPassword(String username, String newPassword) {
        // The password is changed first, which also deletes login cookies, and then the reset
        // token is cleared so the same reset link cannot be used again.
        changePassword(username, newPassword);
        final FecruUser fecruUser = userDAO.getByUsername(username);
        userDAO.resetPasswordResetSrnd(fecruUser);
    }

    @Override
    @Transactional
    public boolean canUpdateUser(String username) {
        // Reads the allowed operations of the directory that holds the user. A missing directory
        // becomes RuntimeException, and a user unknown to Crowd fails on the null user.
        final User user = crowdService.getUser(username);
        Directory directory;
        try {
            directory = directoryManager.findDirectoryById(user.getDirectoryId());
        } catch (DirectoryNotFoundException e) {
            throw new RuntimeException(e);
        }
        Set<OperationType> allowedOperations = directory.getAllowedOperations();
        return allowedOperations.contains(OperationType.UPDATE_USER);
    }

    @Override
    public boolean isPasswordlessAuthenticationEnabled() {
        // Any provider type other than EMBEDDED_CROWD counts as passwordless.
        return getAuthenticationProvider().getAuthType() != AuthType.EMBEDDED_CROWD;
    }


    @Transactional
    public void updateUser(String username, String displayName, String email) {
        // All three values must be non-empty. Crowd receives a user built from these fields alone,
        // and its errors become IllegalArgumentException or NotPermittedException.
        Preconditions.checkArgument(!Strings.isNullOrEmpty(username), "username not specified");
        Preconditions.checkArgument(!Strings.isNullOrEmpty(displayName), "displayName not specified");
        Preconditions.checkArgument(!Strings.isNullOrEmpty(email), "email not specified");
        try {
            crowdService.updateUser(ImmutableUser.newUser().name(username).emailAddress(email).displayName(displayName).toUser());
        } catch (InvalidUserException e) {
            throw new IllegalArgumentException(e);
        } catch (OperationNotPermittedException e) {
            throw new NotPermittedException(e);
        }
    }

    public boolean existsLicensedUser(String username) {
        // True only for an enabled user holding the licensed global permission.
        return getLicensedUser(username) != null;
    }

    @Override
    public boolean existsEnabledUser(String username) {
        // Existence plus the enabled flag only, with no licence check, so this can be true where
        // existsLicensedUser is false.
        return Optional.ofNullable(getUser(username)).filter(FecruUser::isEnabled).isPresent();
    }

    @Override
    public GroupInfo ensureGroupExists(GroupName group) throws NotFoundException {
        return getGroupInfo(group).orElseThrow(() -> new NotFoundException(String.format("Group: %s not found", group)));
    }


    public static FecruUser getUserByName(String username) {
        // Static access through the application-wide configuration, for code that has no injected
        // instance; it returns the licensed user or null.
        return AppConfig.getsConfig().getUserManager().getLicensedUser(username);
    }

    @Override
    public FecruUser getLicensedUser(String username) {
        // Null unless the user exists, is enabled and holds the licensed global permission. The
        // checks run in that order, so the permission store is asked only for enabled users.
        return Optional.ofNullable(userDAO.getByUsername(username))
                .filter(FecruUser::isEnabled)
                .filter(user -> globalPermissionManager.hasPermission(user.getUsername(), LicenseManager.getLicensedGlobalPermissionType()))
                .orElse(null);
    }

    @Override
    public FecruUser getLicensedUser(int userKey) {
        // Same three checks as the name-based version, starting from a lookup by numeric key.
        return Optional.ofNullable(userDAO.getById(userKey))
                .filter(FecruUser::isEnabled)
                .filter(user -> globalPermissionManager.hasPermission(user.getUsername(), LicenseManager.getLicensedGlobalPermissionType()))
                .orElse(null);
    }

    @Override
    public FecruUser getUser(String username) {
        // Raw local lookup with no enabled or licence check; it may return disabled users or null.
        return userDAO.getByUsername(username);
    }


    @Override
    public Optional<FecruUser> getEnabledUser(String username) {
        // Enabled users only, with no licence check; empty when the name is unknown.
        return Optional.ofNullable(getUser(username)).filter(FecruUser::isEnabled);
    }

    @Override
    public FecruUser getUserById(int userKey) {
        // Raw lookup by numeric key, also without any status check.
        return userDAO.getById(userKey);
    }

    @Deprecated
    @Transactional(readOnly = true)
    @Override
    public List<FecruUser> getLicensedUsers() {
        // One unlimited page of users holding the licensed permission, so every match is loaded
        // and filtered in memory by searchUsersPage.
        final Page<FecruUser> userPage =
                searchUsers(
                        UserSearchCriteria.create().withPermissions(LicenseManager.getLicensedGlobalPermissionType()),
                        OnePageRequest.createNoLimit());

        return ImmutableList.copyOf(userPage.getValues());
    }

    @Transactional
    @Override
    public void resetFailedLoginAttempts(String username) {
        // Setting the count to 0 lifts the lockout that hasExceededMaxFailedLoginAttempts applies.
        // The user must exist, since the DAO receives whatever getUser returned.
        final FecruUser user = getUser(username);
        userDAO.updateFailedLoginAttempts(user, 0);
        log.info(String.format("Reset login failure count for user: %s", user));
    }

    @Transactional(readOnly = true)
    @Override
    public String getUsernameByEmail(String email) {
        Preconditions.checkArgument(email != null, "No email address specified");
        // A page of size 1 fetches up to two matches. If a second exists the page is not the last,
        // so a shared address is logged and the first match is still returned.
        final Page<FecruUser> userPage = searchUsers(UserSearchCriteria.create().email(email), PageRequest.create(0, 1));
        if (!userPage.isLastPage()) {
            log.warn("Multiple users matching email");
        }
        if (userPage.getSize() == 0) {
            return null;
        }
        return userPage.getValues().iterator().next().getUsername();
    }

    /**
     * Fully deletes the user, specifically removing it from crowd.
     *
     * @param username The username of the user to delete.
     */
    public void deleteUserFully(String username) {
        // In one transaction the Crowd user, watches, login cookies, repository properties,
        // repository permissions, the local record and the admin entry are all removed. Each of
        // the first two steps is skipped when its account is missing, so partly deleted users can
        // still be cleaned up.
        txTemplate.execute(new TxCallback<Object>() {
            public Object doInTransaction(TransactionStatus status) throws Exception {
                final FecruUser user = userDAO.getByUsername(username);
                final User crowdUser = crowdService.getUser(username);

                if (crowdUser != null) {
                    crowdService.removeUser(crowdUser);
                }
                if (user != null) {
                    watchDAO.removeWatchesForUser(user);
                    loginCookieDAO.deleteCookiesForUser(user);
                    userRepositoryPropertyManager.deleteUserProperties(user);
                    repositoryPermissionManager.deleteUserPermissions(user.getUsername());
                }
                userDAO.delete(username);

                adminUserConfig.removeUser(username);

                return null;
            }
        });
    }

    @Override
    public boolean deleteUserAndRemoveCommitterMappings(String username) {
        // Only an existing, enabled user is deleted, and committer mappings are always removed
        // with it. Any other user is left alone, and the method returns true whenever it finishes
        // without throwing.
        final FecruUser user = getUser(username);

        if (user != null && user.isEnabled()){
            deleteUser(username, true);
        }

        return true;
    }

    @Override
    public boolean deleteMultipleUsersAndRemoveCommitterMappings(final List<String> usernames) {
        // A null list gives false; otherwise the per-user results are combined with AND, and since
        // each one is true when no exception is thrown, an empty list also gives true.
        boolean deleteSuccess = usernames != null;
        if (deleteSuccess) {
            for (String username : usernames) {
                boolean userDeleteSuccess = deleteUserAndRemoveCommitterMappings(username);
                deleteSuccess &= userDeleteSuccess;
            }
        }
        return deleteSuccess;
    }

    @Transactional
    @Override
    public void deleteUser(String username, boolean removeUserMappings) {
        try {
            // Unlike deleteUserFully, this keeps the local user row and its repository properties.
            // It removes the Crowd account, watches, cookies, permissions and the admin entry, and
            // also committer mappings when asked; the Crowd user is passed in without a null
            // check.
            crowdService.removeUser(crowdService.getUser(username));
        } catch (OperationNotPermittedException e) {
            throw new NotPermittedException("Error removing user from directory", e);
        }

        final FecruUser user = userDAO.getByUsername(username);
        if (user != null) {
            watchDAO.removeWatchesForUser(user);
            loginCookieDAO.deleteCookiesForUser(user);
            repositoryPermissionManager.deleteUserPermissions(user.getUsername());
        }

        adminUserConfig.removeUser(username);
        if (removeUserMappings) {
            committerUserMappingManager.deleteAllForUser(username);
        }
        log.info("'" + username + "' has been deactivated in FishEye.");
    }


    public boolean hasPermissionToAccess(Principal user, RepositoryHandle handle) {
        // The checks run in order: anonymous users need anonymous access both globally and on the
        // repository; the super user always passes; any other principal passes when the repository
        // is open to anonymous or logged-in users.
        if (Principal.Anonymous.isAnon(user)) {
            return rootConfig.isAnonAccessAllowed() && handle.getCfg().isAnonAccessAllowed();
        }
        if (Principal.SuperUser.isSuperUser(user)) {
            return true;
        }
        if (handle.getCfg().isAnonAccessAllowed() || handle.getCfg().isLoggedInAccessAllowed()) {
            return true;
        }

        // check this user's auth type against what is allowed for this handle.
        final AuthTok at = ((UserLogin) user).getAuthTok();

        try {

            // A read permission found through the repository permission cache grants access before
            // the provider is asked. The provider decides last, and a missing provider or a
            // provider error denies access.
            if (DefaultCurrentUserPermissionManager.hasUserAnyEffectivePermissionToRepository(user.getUserName(), handle, RepositoryPermission.ALL_READ_PERMISSIONS, repositoryPermissionCache)) {
                return true;
            }

            return mAuth != null && mAuth.hasPermissionToAccess(at, handle.getCfg().isLoggedInAccessAllowed(), handle);
        } catch (AuthenticationException e) {
            log.error("Could not check whether the user '" + user + "' has access to " + handle.getName(), e);
            return false;
        }
    }

    @Override
    public boolean isCrucibleEnabled(String username) {
        // True only for an enabled user holding every permission in FISHEYE_AND_CRUCIBLE; an
        // unknown name gives false.
        return Optional.ofNullable(getUser(username)).filter(FecruUser::isEnabled)
                .filter(user -> globalPermissionManager.hasPermissions(user.getUsername(), GlobalPermissionType.FISHEYE_AND_CRUCIBLE))
                .isPresent();
    }

    public boolean isLoginPossible() {
        // Login is possible when the provider may auto-add users, built-in signup is on, or at
        // least one licensed user exists; with none of the three nobody could reach an account.
        final boolean signupEnabled = rootConfig.getConfig().getSecurity().getBuiltIn().getSignup().getEnabled();
        // if auto-add is enabled in the auth mechanism, signup is enabled in the base config,
        // or there are licensed users already, then we have a way of people getting into the system.
        // Otherwise, we can't let them log in.
        return mAuth.getAutoAdd() || signupEnabled || (licenseManager.getLicensedUsersCount() > 0);
    }

    public boolean hasSysAdminPrivileges(String username) {
        // True for a user named directly in the admin configuration or belonging to any admin
        // group, checked through group membership.
        return adminUserConfig.isAdminUser(username) || adminUserConfig.isInAnAdminGroup(username, groupMembershipManager);
    }

    public boolean hasSysAdminPrivileges(HttpServletRequest request) {
        // No current user gives false; otherwise the logged-in user's name is checked.
        final UserLogin user = getCurrentUser(request);
        return (user != null && hasSysAdminPrivileges(user.getName()));
    }

    public FecruUser getUserFor(Principal user) {
        // Anonymous and super-user principals have no local record and map to null; others map to
        // their licensed user, or null.
        return (Principal.Anonymous.isAnon(user) || Principal.SuperUser.isSuperUser(user)) ? null : getLicensedUser(user.getUserName());
    }

    public boolean isValidPassword(String username, String password) {
        // Delegated to the current provider, which decides how the password is checked.
        return mAuth.isValidPassword(username, password);
    }


    public static String getDisplayNameForUser(String username) {
        // Falls back to the username when the user is missing or unlicensed, has an empty display
        // name, or the lookup throws. For example, an unknown "jdoe" is shown as "jdoe".
        UserManager instance = AppConfig.getsConfig().getUserManager();
        String displayName = "";
        try {
            final FecruUser activeUser = instance.getLicensedUser(username);
            if (activeUser != null) {
                displayName = activeUser.getDisplayName();
            }
        } catch (Exception e) {
            log.warn("Could not get displayname for username \"" + username + "\", using username instead");
            //ignore - use username instead
        }

        if (Strings.isNullOrEmpty(displayName)) {
            displayName = username;
        }
        return displayName;
    }

    /**
     * Returns the provider built by the latest reload; it is null only if a reload failed after
     * closing the previous provider.
     */
    public Auth getAuthenticationProvider() {
        return mAuth;
    }

    /**
     * Checks whether a username is valid. Usernames are restricted as follows:
     * <ul>
     * <li>they cannot be empty</li>
     * <li>they must match USERNAME_PATTERN</li>
     * <li>they cannot be longer than 255 characters</li>
     * </ul>
     *
     * @param userName the username to check
     * @return true if the username is valid
     */
    public boolean isUserNameValid(final String userName) {
        // A null or empty name fails before the pattern runs, so the checkNotNull never throws
        // here. The pattern must match the whole name, and names longer than 255 characters fail.
        return !Strings.isNullOrEmpty(userName)
                && USERNAME_PATTERN.matcher(Preconditions.checkNotNull(userName, "userName")).matches()
                && userName.length() <= 255;
    }

    private boolean isPasswordAdminSpecialUserName(String userName) {
        // A null name is treated as empty before normalization; a name matching "$admin$" after
        // normalization is the one importUser refuses.
        return USERNAME_NORMALIZATION.apply(Strings.nullToEmpty(userName)).equals("$admin$");
    }

    /**
     * Checks whether the group name matches {@link GroupName#GROUPNAME_PATTERN}.
     *
     * @param groupName the group name to check
     * @return true if the group name is valid, false otherwise
     */
    public boolean isGroupNameValid(final String groupName) {
        // A null name throws NullPointerException instead of returning false; otherwise the whole
        // name must match the pattern.
        return GroupName.GROUPNAME_PATTERN.matcher(Preconditions.checkNotNull(groupName, "groupName")).matches();
    }


    public boolean isAdminGroup(GroupName group) {
        // Reads only the local admin configuration, not Crowd.
        return adminUserConfig.isAdminGroup(group);
    }

    @Override
    public void setAdminGroup(GroupName group, boolean isAdmin) {
        // The in-memory change is made before saving, so if save throws IOException the caller
        // gets a RuntimeException while the change still stays in memory.
        if (isAdmin) {
            adminUserConfig.addGroup(group);
        } else {
            adminUserConfig.removeGroup(group);
        }
        try {
            adminUserConfig.save();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    @Transactional(readOnly = true)
    public java.security.Principal resolve(String username) {
        // A null or empty name gives null. The sanitized name must belong to an enabled user, with
        // no licence check, and the result carries the stored username rather than the name given.
        if (Strings.isNullOrEmpty(username)) {
            return null;
        }
        final String sanitizedUsername = UserUtils.sanitize(username);
        final Optional<FecruUser> actualUser = getEnabledUser(sanitizedUsername);

        if (!actualUser.isPresent()) {
            log.debug("Could not resolve user '" + sanitizedUsername + "'" +
                    (!Objects.equals(sanitizedUsername, username) ? " (sanitized from '" + username + "')" : ""));
            return null;
        }

        return new SimplePrincipal(actualUser.get().getUsername());
    }


    /**
     * Minimal principal holding only a name; two instances are equal when their names are equal,
     * and the hash follows the name so the two agree.
     */
    private static class SimplePrincipal implements java.security.Principal {
        private final String name;

        SimplePrincipal(String name) {
            // Stores the name exactly as passed; resolve passes the stored username.
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public boolean equals(Object o) {
            // Same instance, then exact class, then name comparison, so a subclass or another
            // Principal type never counts as equal.
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            SimplePrincipal that = (SimplePrincipal) o;
            return Objects.equals(getName(), that.getName());
        }

        @Override
        public int hashCode() {
            // Based on the name alone, matching equals.
            return Objects.hash(getName());
        }
    }
}
