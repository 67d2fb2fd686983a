/*
 * Web action that builds the paged user list, either across every repository the current user can
 * see or for one repository path given by the p parameter. doList resolves the user, falling back
 * to the anonymous principal, and sends a redirect when wbjump or brjump parameters are present.
 * It then applies the user-list security settings, picks the repositories and calls getPeopleData.
 * getPeopleData pages licensed users through userManager in the global case; in the repository
 * case it loads everyone, sorts the list and slices one page. Most getters read fields that doList
 * fills, for the view to render.
 */
package com.atlassian.fisheye.user.action;

import com.atlassian.fecru.exception.RepositoryNotFoundException;
import com.atlassian.fecru.license.LicenseManager;
import com.atlassian.fecru.page.Page;
import com.atlassian.fecru.user.FecruUser;
import com.atlassian.fisheye.activity.ActivitySearchMonitor;
import com.atlassian.fisheye.branch.BranchPreferenceHandler;
import com.atlassian.fisheye.user.action.userlistgenerator.GlobalUserListGenerator;
import com.atlassian.fisheye.user.action.userlistgenerator.RepUserListGenerator;
import com.atlassian.fisheye.user.action.userlistgenerator.UserListGenerator;
import com.atlassian.fisheye.user.action.view.PersonDO;
import com.atlassian.xwork.RequireSecurityToken;
import com.evbevex.crucible.model.Principal;
import com.evbevex.crucible.model.managers.ReviewManager;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.config.RootConfig;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.model.manager.CommitterUserMappingManager;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.RepositoryEngine;
import com.evbevex.fisheye.rep.RepositoryHandle;
import com.evbevex.fisheye.user.UserManager;
import com.evbevex.fisheye.user.UserSearchCriteria;
import com.evbevex.fisheye.web.CookiePreferences;
import com.evbevex.fisheye.web.FishEyePathInfo;
import com.evbevex.fisheye.web.FisheyeRepositoryExplorer;
import com.evbevex.fisheye.web.PreferenceManager;
import com.evbevex.fisheye.web.RepositoryAction;
import com.evbevex.fisheye.web.ServletUtils;
import com.evbevex.fisheye.web.SortableListAction;
import com.evbevex.fisheye.web.WaybackSpec;
import com.evbevex.fisheye.web.dirtree.DirTreeViewParamsImpl;
import com.evbevex.fisheye.web.paging.PagingCalculator;
import com.evbevex.fisheye.web.paging.TotalCountAwarePagingCalculator;
import com.evbevex.fisheye.web.parameterbeans.BaseActionParams;
import com.evbevex.fisheye.web.parameterbeans.DirTreeViewParams;
import com.evbevex.fisheye.web.util.RepositoryUtil;
import com.google.common.base.Function;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.opensymphony.webwork.interceptor.ServletRequestAware;
import com.opensymphony.webwork.interceptor.ServletResponseAware;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class UserListAction extends SortableListAction
        implements ServletRequestAware, ServletResponseAware {
    private HttpServletRequest request;
    /**
     * Replaced by setP when a p parameter arrives; otherwise this instance, built from a null
     * string, is used.
     */
    private FishEyePathInfo pi = new FishEyePathInfo((String) null);
    private List<PersonDO> peopleList;
    /**
     * Becomes true in doList when a listed repository is running with author LOC enabled and no
     * branch or tag is selected; it is passed to both list generators.
     */
    private boolean showUserLoc = false;
    private DirTreeViewParams dirTreeViewParams;
    private BaseActionParams baseParams;
    private PagingCalculator pagingData;
    private WaybackSpec waybackSpec;
    private Principal currentUser;
    private List<RepositoryHandle> reps;
    @Resource
    private UserManager userManager;
    @Resource
    private LicenseManager licenseManager;
    private HttpServletResponse response;
    @Resource
    private RootConfig rootConfig;
    @Resource
    private BranchPreferenceHandler branchPreferenceHandler;
    @Resource
    private ReviewManager reviewManager;
    @Resource
    private CommitterUserMappingManager committerMappingManager;


    /**
     * Result name returned for a repository that is missing or forbidden, and for a path that does
     * not exist.
     */
    private static final String NOTFOUND = "PATH_NOT_FOUND";

    private boolean isAllowUserListsAnon() {
        return rootConfig.getConfig().getSecurity().getAllowUserListsAnon();
    }

    private boolean isEnableUserLists() {
    	return rootConfig.getConfig().getSecurity().getEnableUserLists();
    }

    /**
     * Never returns null: path info without wayback data yields a default WaybackSpec.
     */
    protected WaybackSpec parseWaybackSpec(FishEyePathInfo pi) {
        WaybackSpec wbSpec = WaybackSpec.fromPathInfo(pi);
        return (wbSpec != null) ? wbSpec : new WaybackSpec();

    }

    @RequireSecurityToken(false)
    public String doList() throws Exception {
        // monitor and timeout come from the superclass; getPeopleData hands this monitor to the
        // list generator.
        monitor = new ActivitySearchMonitor(timeout);
        waybackSpec = parseWaybackSpec(pi);
        currentUser = userManager.getCurrentUser(request);
        // A missing user becomes the anonymous principal, so the equals checks and the repository
        // lookup below always have a principal.
        if (currentUser == null) {
            currentUser = Principal.Anonymous.ANON;
        }
        CookiePreferences preferences = PreferenceManager.getPreferences(request);
        // A wbjump parameter ends the request with a redirect, and NONE tells the framework to
        // render no view.
        if (handleWaybackJump("/users", preferences)) {
            return NONE;
        }

        // Anonymous users are sent to the login page when they may not view user lists
        if (isEnableUserLists() && currentUser.equals(Principal.Anonymous.ANON) && !isAllowUserListsAnon()) {
            // Only reached while user lists are enabled; when they are disabled, anonymous users
            // continue and later receive the disabled message.
            return LOGIN;
        }

        String repositoryName = pi.getRepname();
        // With no path the repository root is used; otherwise the local path inside the named
        // repository.
        Path p = pi.isEmpty() ? Path.ROOT : pi.getLocalPath();
        if (!pi.isEmpty()) {
            // Crucible mode is not supposed to find the /users subpage at all...
            if (AppConfig.isCrucibleOnly()) {
                return "404";
            }

            try {
                // May throw RepositoryPermissionException or RepositoryNotFoundException; both are
                // turned into an action error and the NOTFOUND result below.
                RepositoryHandle h = getRepositoryHandle(repositoryName);
                RepositoryEngine engine = h.acquireEngine();
                // A brjump parameter redirects and returns here, before reps or the view
                // parameters are set.
                if (handleSvnConflictingBranches(engine)) {
                    return NONE;
                }
                // A one-element list, so reps.get(0) below is this same handle.
                reps = Collections.singletonList(h);
                baseParams = new BaseActionParams(repositoryName, preferences);
                final FisheyeRepositoryExplorer explorer =
                        new FisheyeRepositoryExplorer(engine, pi.getLocalPath(), waybackSpec, preferences);
                dirTreeViewParams = new DirTreeViewParamsImpl(explorer, p);
            } catch (RepositoryAction.RepositoryPermissionException rpe) {
                addActionError("You do not have permission to access the repository '" + repositoryName + "'");
                return NOTFOUND;
            } catch (RepositoryNotFoundException e) {
                String message = "FishEye could not find the repository '" + repositoryName + "'.";
                Logs.APP_LOG.debug(message, e);
                addActionError(message);
                return NOTFOUND;
            }
        } else {
            // Global mode: the repositories that RepositoryUtil lists for the current user.
            reps = RepositoryUtil.repositories(currentUser);
        }
        if (!pi.isEmpty()) {
            // Reached only when a path was given, where reps holds the one handle; a path missing
            // from that repository gives NOTFOUND without an action error.
            pi.initEngine(reps.get(0));
            if (!pi.pathExists()) {
                return NOTFOUND;
            }
        }
        if (isEnableUserLists()) {
            // The search stops at the first running repository whose getCfg() has author LOC
            // enabled; a branch or tag in the wayback spec skips it entirely.
            if (!showUserLoc && waybackSpec.getBranchOrTag() == null) {
                for (RepositoryHandle rep : reps) {
                    if (rep.isRunning() && rep.getCfg().isAuthorLocEnabled()) {

                        showUserLoc = true;
                        break;
                    }
                }
            }
            peopleList = getPeopleData();
         } else {
            // print a message explaining why there is no user list available
            pagingData = TotalCountAwarePagingCalculator.getPagingCalculator(request, 0);
            // pagingData was built with a total of zero so the view still has a calculator, while
            // peopleList stays null.
            addActionError("User listings have been disabled. Please contact your administrator for more details.");
        }
        return SUCCESS;
    }

    /**
     * When brjump is present, redirects to the users page for the physical path of the current
     * local path, with brjump removed from the query string. Returns true once the redirect is
     * sent so that doList stops.
     */
    private boolean handleSvnConflictingBranches(final RepositoryEngine engine)
        throws DbException, IOException
    {
        final HttpServletRequest req = getRequest();
        if (req.getParameter("brjump") != null) {
            String queryString = req.getQueryString();
            queryString = WaybackSpec.removeParamFromQueryString("brjump", queryString);
            final StringBuilder urlBuilder = new StringBuilder();
            final String pathUrl = RepositoryUtil.getPhysicalPathUrl(
                    pi.getLocalPath(), waybackSpec, engine, pi.getRepname(), queryString);
            urlBuilder.append(req.getContextPath()).append("/users").append(pathUrl);
            getResponse().sendRedirect(urlBuilder.toString());
            return true;
        }
        return false;
    }

    private List<PersonDO> getPeopleData()
            throws Exception {
        UserListGenerator userListGenerator;
        List<PersonDO> people;
        if (pi.isEmpty()) {
            userListGenerator =
                    new GlobalUserListGenerator(reviewManager, userManager, committerMappingManager, monitor, currentUser, reps, showUserLoc);
        } else {
            userListGenerator =
                    new RepUserListGenerator(reviewManager, userManager, committerMappingManager, monitor, currentUser, pi, reps, showUserLoc);
        }
        if (pi.isEmpty()) {

            // Global list: the total comes from the licensed user count, and userManager returns
            // only the requested page of users holding the licensed global permission, so no
            // sorting is done here.
            int numActiveUsers = licenseManager.getLicensedUsersCount();
            pagingData = TotalCountAwarePagingCalculator.getPagingCalculator(request, numActiveUsers);
            final Page<FecruUser> usersPage = userManager.searchUsers(
                    UserSearchCriteria.create().withPermissions(LicenseManager.getLicensedGlobalPermissionType()),
                    pagingData.createPageRequest()
            );
            // Sized to one page; Iterables.transform is lazy, so each FecruUser is wrapped in a
            // UserData only when addAll copies it in.
            people = new ArrayList<PersonDO>(pagingData.getNumPerPage());
            final Iterable<PersonDO> tmp = Iterables.transform(
                            usersPage.getValues(),
                            new Function<FecruUser, PersonDO>()
                            {
                                public PersonDO apply(FecruUser user)
                                {
                                    return new UserData(user);
                                }
                            }
                    );
            Iterables.addAll(people, tmp);
        } else {
            // Repository list: everyone is loaded and sorted before paging, so the calculator sees
            // the full size.
            people = userListGenerator.getEveryone();
            sort(people);
            pagingData = TotalCountAwarePagingCalculator.getPagingCalculator(request, people.size());
            // subList keeps only the index range the calculator reports for the current page; it
            // is a view backed by the sorted list, not a copy.
            people = people.subList(pagingData.getCurrentPageStart(), pagingData.getCurrentPageEnd());
        }
        // Both branches end here, and the generator fills in the remaining data only for the
        // people on the current page.
        userListGenerator.completeUserData(people);
        return people;
    }

    /**
     * The raw p parameter is decoded with ServletUtils before it is parsed into path info.
     */
    public void setP(String p) {
        pi = new FishEyePathInfo(ServletUtils.decodeString(p));
    }

    public void setServletRequest(HttpServletRequest request) {
        this.request = request;
    }

    public void setServletResponse(HttpServletResponse response) {
        this.response = response;
    }

    public HttpServletRequest getRequest() {
        return request;
    }

    public HttpServletResponse getResponse() {
        return response;
    }

    public List<PersonDO> getPeopleList() {
        return peopleList;
    }

    public FishEyePathInfo getPi() {
        return pi;
    }

    private void setPi(FishEyePathInfo pi) {
        this.pi = pi;
    }


    public WaybackSpec getWaybackSpec() {
        return waybackSpec;
    }

    public boolean getShowUserLoc() {
        return showUserLoc;
    }

    public PagingCalculator getPagingCalculator() {
        return pagingData;
    }

    public DirTreeViewParams getDirTreeViewParams() {
        return dirTreeViewParams;
    }

    public BaseActionParams getBaseParams() {
        return baseParams;
    }

    public String getRepositoryName() {
        return pi.getRepname();
    }

    /**
     * Saves the last selected branch on every call, even when no redirect follows. On wbjump the
     * URL is built from the context path, mmodeUrl, the wayback command and the full path,
     * followed by the query string with its wayback parameters removed. A non-empty brjump is
     * moved to the end: when nothing else remains the query becomes just brjump=value, otherwise &
     * joins it to the rest.
     */
    protected boolean handleWaybackJump(String mmodeUrl, CookiePreferences preferences) throws IOException
    {
        HttpServletRequest req = getRequest();

        // the branch preference is saved before the wayback jump is handled
        branchPreferenceHandler.handleLastSelectedBranch(preferences, req, pi.getRepname());

        if (req.getParameter("wbjump") != null) {
            WaybackSpec wbSpec = WaybackSpec.fromRequest(req, waybackSpec);
            StringBuilder urlBuilder = new StringBuilder();
            urlBuilder.append(req.getContextPath())
            .append(mmodeUrl)
            .append(wbSpec.getUrlCommand())
            .append("/").append(pi.getFullPath().getAsUrl());
            String queryString = req.getQueryString();
            // A null or empty query string skips the wayback removal and stays as it is.
            if (!Strings.isNullOrEmpty(queryString)) {
                queryString = wbSpec.removeWbFromQueryString(queryString);
            }
            if (!Strings.isNullOrEmpty(req.getParameter("brjump"))) {
                queryString = WaybackSpec.removeParamFromQueryString("brjump", queryString);
                if(!Strings.isNullOrEmpty(queryString)) {
                    queryString +="&";
                } else {
                    queryString = "";
                }
                queryString += "brjump="+req.getParameter("brjump");
            }
            // No question mark is added when no query string remains.
            if(!Strings.isNullOrEmpty(queryString)) {
                urlBuilder.append("?").append(queryString);
            }
            getResponse().sendRedirect(urlBuilder.toString());
            return true;
        }
        return false;
    }

	/**
	 * Requires baseParams, which doList sets only when a repository path was given.
	 */
	public boolean isShowCommitGraph() {
		return baseParams.getRepositoryConfig().isSupportsCommitGraph();
	}

}
