/*
 * Binds a repository source, a changelog explorer, a review and a committer-to-user mapping
 * manager into one ChangelogExplorer. The constructor only stores them in final fields.
 */
package com.atlassian.crucible.explorers;

import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.revision.source.RepositorySource;
import com.evbevex.fisheye.model.manager.CommitterUserMappingManager;
import com.evbevex.fisheye.web.FisheyeChangelogExplorer;

/**
 * The changes of a repository path, for adding them to a review.
 */
public class RepositoryChangelogExplorer implements ChangelogExplorer {
    private final RepositorySource source;
    private final FisheyeChangelogExplorer explorer;
    private final Review review;
    private final CommitterUserMappingManager committerUserMappingManager;

    /**
     * None of the four arguments is checked, so a null, such as a missing review, is stored
     * unchanged.
     */
    public RepositoryChangelogExplorer(RepositorySource source, FisheyeChangelogExplorer explorer, Review review,
                                       CommitterUserMappingManager committerUserMappingManager) {
        this.source = source;
        this.explorer = explorer;
        this.review = review;
        this.committerUserMappingManager = committerUserMappingManager;
    }
}
