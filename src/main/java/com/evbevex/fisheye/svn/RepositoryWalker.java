/*
 * Lists one directory of an SVN repository at the revision fixed at construction and passes each
 * listed path and its node kind to an import visitor. Tag paths can be left out by calling
 * setSkipTags before walking.
 */
package com.evbevex.fisheye.svn;

import com.atlassian.fisheye.svn.Svn2InitialImportVisitor;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.rep.RepositoryClientException;

import java.io.IOException;

import org.apache.subversion.javahl.types.Revision;

/**
 * Walks the tree of a repository at a revision, showing each path to a visitor.
 */
public class RepositoryWalker {
    private final SvnRepositoryInfo repositoryInfo;
    private final SvnThrottledClient client;
    private final long revision;
    /**
     * False unless setSkipTags is called, so tag paths are shown by default.
     */
    private boolean skipTags;

    public RepositoryWalker(SvnRepositoryInfo repositoryInfo, SvnThrottledClient client, long revision) {
        this.repositoryInfo = repositoryInfo;
        this.client = client;
        this.revision = revision;
    }

    public void setSkipTags(boolean skipTags) {
        this.skipTags = skipTags;
    }

    public void walkDir(Path dir, Svn2InitialImportVisitor visitor) throws RepositoryClientException, IOException {
        // The URL and the listing both use the walker's revision, so every walk sees the tree as
        // it was at that revision.
        client.list(repositoryInfo.getPathURL(dir, revision), Revision.getInstance(revision), (entry, lock) -> {
            Path path = new Path(dir, entry.getPath());
            // Skips the entry with an empty path, which is the listed directory itself. With
            // skipTags set, it also skips any path the repository's path matcher calls a tag.
            if (!entry.getPath().isEmpty() && !(skipTags && repositoryInfo.getPathMatcher().isTag(path))) {
                visitor.visit(path, entry.getNodeKind());
            }
        });
    }
}
