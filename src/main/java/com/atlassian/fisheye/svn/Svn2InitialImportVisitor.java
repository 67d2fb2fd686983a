/*
 * Each call to visit inserts a file revision for one path, marked added and typed by its node
 * kind, through the shared message context. It also collects the effective branch of every visited
 * path, which getBranches returns afterwards.
 */
package com.atlassian.fisheye.svn;

import com.atlassian.fisheye.RuntimeWrappedException;
import com.evbevex.fisheye.LicensePolicyException;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.rep.DiffTextCache;
import com.evbevex.fisheye.rep.RepositoryStatus;
import com.evbevex.fisheye.svn.db.SvnRevInfo;

import java.util.HashSet;
import java.util.Set;

import org.apache.subversion.javahl.types.NodeKind;

/**
 * Stores each path of the tree before a repository's start revision as added in the import changeset.
 */
public class Svn2InitialImportVisitor {
    private final Svn2MessageContext context;
    private final RepositoryStatus status;
    private final Set<String> branches = new HashSet<String>();

    public Svn2InitialImportVisitor(Svn2MessageContext context, DiffTextCache diffTextCache, RepositoryStatus status) {
        this.context = context;
        this.status = status;
    }

    public void visit(Path path, NodeKind kind) {
        // A stop request ends the import at the next visited path.
        status.throwOnStopRequested();
        SvnRevInfo revision = context.createFileRevision(path);
        revision.setAdded(true);
        revision.setFileType(context.getFileTypeFromNodeKind(kind));
        // A set, so each branch is kept once however many paths share it.
        branches.add(context.getRepositoryInfo().getPathMatcher().getEffectiveBranch(path));
        try {
            context.insertFileRevision(revision);
        } catch (LicensePolicyException e) {
            throw new RuntimeWrappedException(e);
        }
    }

    public Set<String> getBranches() {
        return branches;
    }
}
