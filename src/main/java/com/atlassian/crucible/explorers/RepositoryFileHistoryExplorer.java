package com.atlassian.crucible.explorers;

import com.evbevex.fisheye.web.FisheyeFileHistoryExplorer;

/**
 * The history of a repository file, for adding its revisions to a review.
 */
public class RepositoryFileHistoryExplorer implements FileHistoryExplorer {
    private final FisheyeFileHistoryExplorer explorer;

    /**
     * The wrapped Fisheye explorer is the only state this class holds.
     */
    public RepositoryFileHistoryExplorer(FisheyeFileHistoryExplorer explorer) {
        this.explorer = explorer;
    }
}
