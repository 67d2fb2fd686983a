/*
 * Holds a changeset's identity and metadata, and optionally its repository, graph links, file
 * revisions, issue keys and fixes. The short constructor fills only the identity fields. The long
 * one delegates to it, then sets the rest. Getters return the stored objects themselves, so
 * changes to a returned collection show here.
 */
package com.atlassian.fisheye.spi.data;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * A changeset as plugins see it.
 */
public class ChangesetDataFE {
    private final String csid;
    private final String displayId;
    private final String author;
    private final String comment;
    private final Date date;
    private final String branch;
    /**
     * These fields are set only by the long constructor; after the short one they stay null, and
     * the count stays 0.
     */
    private String repositoryName;
    private Set<String> branches;
    private Set<String> tags;
    private Set<String> parents;
    private Set<String> children;
    private Iterable<FileRevisionKeyData> fileRevisionKeys;
    private Iterable<FileRevisionData> fileRevisions;
    private int fileRevisionCount;
    private List<String> issueKeys;
    private Collection<String> fixes;

    public ChangesetDataFE(String csid, String displayId, String author, String comment, Date date, String branch) {
        this.csid = csid;
        this.displayId = displayId;
        this.author = author;
        this.comment = comment;
        this.date = date;
        this.branch = branch;
    }

    /**
     * A changeset of a repository with its branches, tags, parents and children, and its file revisions.
     *
     * @param issueKeys the JIRA issues of its comment, null for not looked up
     * @param fixes     the jobs it fixes (Perforce), null for none
     */
    public ChangesetDataFE(String repositoryName, String csid, String displayId, Date date, String author,
                           String comment, Set<String> branches, Set<String> tags, Set<String> parents,
                           Set<String> children, Iterable<FileRevisionKeyData> fileRevisionKeys,
                           Iterable<FileRevisionData> fileRevisions, int fileRevisionCount, List<String> issueKeys,
                           Collection<String> fixes) {
        // The single branch is the first one the set's iterator yields: {"main"} gives "main",
        // while a null or empty set gives null.
        this(csid, displayId, author, comment, date,
                branches == null || branches.isEmpty() ? null : branches.iterator().next());
        this.repositoryName = repositoryName;
        this.branches = branches;
        this.tags = tags;
        this.parents = parents;
        this.children = children;
        this.fileRevisionKeys = fileRevisionKeys;
        this.fileRevisions = fileRevisions;
        // Stored as passed, not counted from the file revisions, so it need not match their size.
        this.fileRevisionCount = fileRevisionCount;
        this.issueKeys = issueKeys;
        this.fixes = fixes;
    }

    public String getRepositoryName() {
        return repositoryName;
    }

    public Set<String> getBranches() {
        return branches;
    }

    public Set<String> getTags() {
        return tags;
    }

    public Set<String> getParents() {
        return parents;
    }

    public Set<String> getChildren() {
        return children;
    }

    public Iterable<FileRevisionKeyData> getFileRevisionKeys() {
        return fileRevisionKeys;
    }

    public Iterable<FileRevisionData> getFileRevisions() {
        return fileRevisions;
    }

    public int getFileRevisionCount() {
        return fileRevisionCount;
    }

    public List<String> getIssueKeys() {
        return issueKeys;
    }

    public Collection<String> getFixes() {
        return fixes;
    }

    public String getCsid() {
        return csid;
    }

    /** The id people read: the SVN revision, a short git hash. */
    public String getDisplayId() {
        return displayId;
    }

    public String getAuthor() {
        return author;
    }

    public String getComment() {
        return comment;
    }

    public Date getDate() {
        return date;
    }

    public String getBranch() {
        return branch;
    }
}
