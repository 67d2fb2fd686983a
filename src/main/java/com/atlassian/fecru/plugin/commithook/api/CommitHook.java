package com.atlassian.fecru.plugin.commithook.api;

import com.atlassian.crucible.spi.data.UserData;
import com.atlassian.fisheye.spi.data.ChangesetDataFE;
import com.atlassian.fisheye.spi.data.RepositoryDataFE;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Acts on a commit: a smart commit on the commands of its message that its syntax pattern finds.
 */
public interface CommitHook {
    /** The commands the hook acts on in a commit message; null to act on every commit. */
    Pattern getSyntaxPattern();

    /** Acts on the commit; what went wrong goes into errors (mailed to the committer). */
    void processHook(ChangesetDataFE changeset, RepositoryDataFE repository, UserData user, ErrorMessages errors, Matcher matcher);
}
