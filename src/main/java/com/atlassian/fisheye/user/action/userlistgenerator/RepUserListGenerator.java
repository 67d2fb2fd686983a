/*
 * Builds the people list for one repository path. For each committer it counts the changesets that
 * hold at least one file revision the path is an ancestor of; the root path matches all of them.
 * Each committer is then looked up in that repository's committer-to-user mapping. Only the first
 * repository handle passed in is used. The list comes out sorted by committer name because the
 * counts are gathered in a TreeMap.
 */
package com.atlassian.fisheye.user.action.userlistgenerator;

import com.atlassian.fecru.user.FecruUser;
import com.atlassian.fisheye.activity.ActivitySearchMonitor;
import com.atlassian.fisheye.user.action.view.PersonDO;
import com.evbevex.crucible.model.Principal;
import com.evbevex.crucible.model.managers.ReviewManager;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.cache.RevisionCache;
import com.evbevex.fisheye.model.manager.CommitterUserMappingManager;
import com.evbevex.fisheye.rep.ChangeSet;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.FileRevision;
import com.evbevex.fisheye.rep.RepositoryHandle;
import com.evbevex.fisheye.user.UserManager;
import com.evbevex.fisheye.web.FishEyePathInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The people of a repository path: its committers, each with the number of its changesets touching the path and
 * the user it maps to.
 */
public class RepUserListGenerator implements UserListGenerator {
    private final CommitterUserMappingManager committerMappingManager;
    private final FishEyePathInfo pathInfo;
    private final RepositoryHandle handle;

    public RepUserListGenerator(ReviewManager reviewManager, UserManager userManager,
                                CommitterUserMappingManager committerMappingManager, ActivitySearchMonitor monitor,
                                Principal currentUser, FishEyePathInfo pathInfo, List<RepositoryHandle> reps,
                                boolean showUserLoc) {
        this.committerMappingManager = committerMappingManager;
        this.pathInfo = pathInfo;
        // reps must hold at least one handle, since get(0) throws on an empty list.
        this.handle = reps.get(0);
    }

    public List<PersonDO> getEveryone() throws DbException {
        RevisionCache<?> cache = handle.getRevisionCache();
        Path path = pathInfo.getLocalPath();
        Map<String, Integer> commits = new TreeMap<>();
        // Every changeset of the repository is loaded and scanned, so the cost grows with the
        // whole history, not with the size of the path.
        for (String csid : cache.getChangeSetIds()) {
            ChangeSet cs = cache.getChangeSet(csid);
            for (FileRevision revision : cs.getRevisions()) {
                if (path.isRoot() || path.isAncestor(revision.getPath())) {
                    commits.merge(cs.getAuthor(), 1, Integer::sum);
                    // The break counts a changeset once however many of its files match; for
                    // example, a changeset touching three files under the path adds 1 to its
                    // author.
                    break;
                }
            }
        }
        List<PersonDO> people = new ArrayList<>();
        for (Map.Entry<String, Integer> committer : commits.entrySet()) {
            FecruUser user = committerMappingManager.getUserForCommitter(handle.getName(), committer.getKey());
            // A committer with no mapped user shows its committer name as the display name and
            // carries a null user.
            PersonDO person = new PersonDO(committer.getKey(), user == null ? committer.getKey() : user.getDisplayName(), user);
            person.setCommits(committer.getValue());
            people.add(person);
        }
        return people;
    }

    public void completeUserData(List<PersonDO> people) {
    }
}
