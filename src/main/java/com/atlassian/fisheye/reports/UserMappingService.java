/*
 * Turns committer names and Jira assignees into UserData for reports, preferring a mapped local
 * user and otherwise building placeholder data. Committer lookups go through the repository's
 * committer-to-user mapping. Assignee lookups match the Jira username against local users and fall
 * back to profile and avatar links on the Jira server.
 */
package com.atlassian.fisheye.reports;

import com.atlassian.crucible.spi.data.UserData;
import com.atlassian.crucible.spi.impl.SPIUserUtils;
import com.atlassian.fecru.user.FecruUser;
import com.atlassian.fisheye.gravatar.AvatarTypeInfo;
import com.atlassian.fisheye.jira.JiraIssue;
import com.atlassian.fisheye.jira.JiraUser;
import com.atlassian.fisheye.web.NavBuilder;
import com.evbevex.fisheye.model.manager.CommitterUserMappingManager;
import com.evbevex.fisheye.user.UserManager;
import com.evbevex.fisheye.util.StringUtil;
import com.evbevex.fisheye.web.util.FishEyeURLEncoder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

public class UserMappingService
{
    private final CommitterUserMappingManager committerUserMappingManager;
    private final SPIUserUtils spiUserUtils;
    private final UserManager userManager;

    @Autowired
    public UserMappingService(final CommitterUserMappingManager committerUserMappingManager, SPIUserUtils spiUserUtils, final UserManager userManager)
    {
        this.committerUserMappingManager = committerUserMappingManager;
        this.spiUserUtils = spiUserUtils;
        this.userManager = userManager;
    }

    /**
     * Entries are keyed by user name, so several committer names mapped to the same user collapse
     * into one entry, with the later one replacing the earlier. The returned order comes from a
     * HashMap and is not defined.
     */
    public List<UserData> getUserDataForCommitters(String repoName, Iterable<String> authors)
    {
        Map<String, UserData> userDataByKey = new HashMap<String, UserData>();
        for (String author : authors)
        {
            UserData userData = getUserDataForCommitter(repoName, author);
            userDataByKey.put(userData.getUserName(), userData);
        }
        List<UserData> users = new ArrayList<UserData>(userDataByKey.size());
        users.addAll(userDataByKey.values());
        return users;
    }

    public UserData getUserDataForCommitter(String repoName, String author)
    {
        FecruUser user = committerUserMappingManager.getUserForCommitter(repoName, author);
        UserData userData;
        if (user != null)
        {
            userData = spiUserUtils.createUserData(user);
        }
        else
        {
            // For an unmapped committer, the raw author string is the user name and a shortened
            // form is the display name. The link points at the committer page for this repository,
            // and the avatar is the unknown-user image.
            userData = new UserData(author,
                    truncate(author),
                    NavBuilder.committer(null, repoName, author),
                    AvatarTypeInfo.getFullUnknownAvatarUrl(null));
        }
        return userData;
    }

    public UserData getUserDataForJiraAssignee(JiraIssue jiraIssue)
    {
        JiraUser assignee = jiraIssue.getAssignee();
        if (assignee == null)
        {
            // An unassigned issue yields null, so callers must handle a missing assignee.
            return null;
        }
        FecruUser user = userManager.getUser(assignee.getUsername());
        UserData userData;
        if (user != null)
        {
            userData = spiUserUtils.createUserData(user);
        }
        else
        {
            // The fallback profile and avatar URLs are the Jira server's display URL with the
            // URI-encoded username appended as a query value.
            String baseUrl = jiraIssue.getJiraServer().getDisplayUrl();

            userData = new UserData(assignee.getUsername(),
                    assignee.getDisplayName(),
                    baseUrl + "/secure/ViewProfile.jspa?name=" + FishEyeURLEncoder.uriEncode(assignee.getUsername()),
                    baseUrl + "/secure/useravatar?size=small&ownerId=" + FishEyeURLEncoder.uriEncode(assignee.getUsername()));
        }
        return userData;
    }

    /**
     * Keeps only the text before the first space and passes it to StringUtil.truncate with a limit
     * of 12. For example, "build bot" becomes "build", while a name with no space is passed whole.
     */
    private static String truncate(String author)
    {
        int i = author.indexOf(' ');
        return StringUtil.truncate(i == -1 ? author : author.substring(0, i), 12, true);
    }
}
