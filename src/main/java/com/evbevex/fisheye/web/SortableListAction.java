/*
 * Base action for pages that list people. It holds the sort parameter, a 30000 default timeout and
 * an activity search monitor. It sorts PersonDO lists, and it looks up a repository only when the
 * current user may access it.
 */
package com.evbevex.fisheye.web;

import com.atlassian.fecru.exception.RepositoryNotFoundException;
import com.atlassian.fisheye.activity.ActivitySearchMonitor;
import com.atlassian.fisheye.user.action.view.PersonDO;
import com.evbevex.crucible.model.Principal;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.config.RepositoryManager;
import com.evbevex.fisheye.config.SpringContext;
import com.evbevex.fisheye.rep.RepositoryHandle;
import com.evbevex.fisheye.user.UserManager;
import com.opensymphony.webwork.ServletActionContext;
import com.opensymphony.xwork.ActionSupport;

import java.util.Comparator;
import java.util.List;

/**
 * A page listing people, sorted by the "sort" parameter: "name", else by commits (most first), then name.
 */
public class SortableListAction extends ActionSupport {
    protected long timeout = 30000;
    protected ActivitySearchMonitor monitor;
    private String sort;

    public void setSort(String sort) {
        this.sort = sort;
    }

    protected void sort(List<PersonDO> people) {
        Comparator<PersonDO> byName = Comparator.comparing(PersonDO::getName);
        // Any sort other than "name", including null, orders by commit count, most first, with
        // ties broken by name. For example, commits A=5, B=9, C=5 give B, A, C.
        people.sort("name".equals(sort) ? byName : Comparator.comparing(PersonDO::getCommits).reversed().thenComparing(byName));
    }

    /** The repository, when the current user may see it. */
    protected RepositoryHandle getRepositoryHandle(String name)
            throws RepositoryNotFoundException, RepositoryAction.RepositoryPermissionException {
        RepositoryManager repositoryManager = SpringContext.getComponent("repositoryManager");
        RepositoryHandle handle = repositoryManager.getRepository(name);
        // A missing repository is reported before any permission check, so callers can tell the
        // two errors apart.
        if (handle == null) {
            throw new RepositoryNotFoundException("No repository " + name);
        }
        UserManager userManager = AppConfig.getsConfig().getUserManager();
        Principal user = userManager.getCurrentUser(ServletActionContext.getRequest());
        // A request with no logged-in user is checked as the anonymous principal rather than
        // passing null.
        if (!userManager.hasPermissionToAccess(user == null ? Principal.Anonymous.ANON : user, handle)) {
            throw new RepositoryAction.RepositoryPermissionException("No permission to see " + name);
        }
        return handle;
    }
}
