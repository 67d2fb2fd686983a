package com.evbevex.fisheye.cache;

import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.ScmType;
import com.evbevex.fisheye.io.IndexedLineReader;
import com.evbevex.fisheye.rep.Blame;
import com.evbevex.fisheye.rep.Branch;
import com.evbevex.fisheye.rep.ChangeSet;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.DirInfo;
import com.evbevex.fisheye.rep.FileHistory;
import com.evbevex.fisheye.rep.FileRevision;
import com.evbevex.fisheye.rep.RevInfoKey;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import com.atlassian.fecru.util.EggTimer;
import com.google.common.base.Predicate;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The cache of one repository, as the rest of the program reads it: its changesets, file revisions and their
 * history, content and blame, directory listings and authors.
 */
public interface RevisionCache<C extends ChangeSet> {

    /** Told when the cache has new data. */
    interface CacheListener {
        void cacheUpdated();
    }

    String getRepositoryName();

    /** When a scan last changed the cache. */
    long getLastModifiedDate() throws DbException;

    /** Tells this cache apart from an earlier one of the same repository (a rescan makes a new one). */
    long getCacheSerialNumber();

    ScmType getRepositoryType();

    boolean isCaseSensitive();

    ChangeSet getChangeSet(String csid) throws DbException;

    List<String> getChangeSetIds() throws DbException;

    FileRevision getFileRevision(RevInfoKey key) throws DbException;

    FileRevision getFileRevision(int revid) throws DbException;

    FileRevision getFileRevision(int revid, boolean lazy) throws DbException;

    FileRevision getLatestFileRevision(Path path) throws DbException;

    String getChangeSetId(int revid) throws DbException;

    FileHistory getFileHistory(Path path, boolean ignorePhysicalPathCopies) throws DbException;

    FileHistory getFileHistory(Path path) throws DbException;

    /** The ids of the changesets that match the search, in its order. */
    List<String> findRecentChangeSetIds(RecentChangesParams2 params) throws DbException;

    FileHistory getFullFileHistory(Path path, boolean ignorePhysicalPathCopies) throws DbException;

    void getTextRevision(RevInfoKey key, OutputStream out, String kopt, String symrev) throws IOException, DbException;

    void getBinaryRevision(RevInfoKey key, OutputStream out) throws IOException, DbException;

    Charset getTextEncoding(RevInfoKey key) throws DbException;

    Blame getBlame(RevInfoKey key) throws DbException, IOException;

    Blame getBlameFallback(RevInfoKey key) throws DbException, IOException;

    boolean isDir(Path path) throws DbException;

    Path[] listFiles(Path dir) throws DbException;

    Path[] listDirs(Path dir) throws DbException;

    List<String> findAuthors(Path path) throws DbException;

    Map<Path, String> resolveRevisionsForPatch(Map<Path, RevisionIdentifier> patchRevisions) throws DbException;

    void setQuicksearchReslurped(boolean reslurped) throws DbException;

    FileHistory getFullFileHistory(Path path) throws DbException;

    IndexedLineReader getUnicodeTextRevision(FileRevision rev, String kopt, String symrev)
            throws IOException, DbException;

    DirInfo findDirInfo(Path path) throws DbException;

    List<String> findBranches(Path path) throws DbException;

    /** The revid of the latest revision of the file of a revision. */
    int findLastSuccessor(int revid) throws DbException;

    boolean isBefore(int revIdA, int revIdB) throws DbException;

    boolean isAfter(int revIdA, int revIdB) throws DbException;

    Set<Branch> getBranches();

    /**
     * True only when getChangeSet gives non-null for the id. If an implementation throws for an
     * unknown id, this throws too.
     */
    default boolean existsChangeSet(String csid) throws DbException {
        return getChangeSet(csid) != null;
    }

    default boolean isFile(Path path) throws DbException {
        // isDir is checked first, so a directory is never a file and no revision lookup is made
        // for it.
        return !isDir(path) && getLatestFileRevision(path) != null;
    }

    /** The branch a repository's changes go to unless told otherwise, null when it names none. */
    default String getDefaultBranch() {
        return null;
    }

    /**
     * @return the nearest predecessor of a revision (following its file's history back) that the predicate
     *         accepts, null for none
     */
    default RevInfoKey searchAncestors(RevInfoKey key, Predicate<RevInfoKey> predicate) throws DbException {
        // The starting revision is never tested against the predicate, only its predecessors are.
        // If the key has no revision, or that revision has no predecessor, the result is null.
        // Each step back costs one getFileRevision lookup, so the walk is as long as the file's
        // history up to the first match.
        FileRevision revision = getFileRevision(key);
        while (revision != null && revision.getPredecessor() != null) {
            RevInfoKey predecessor = revision.getPredecessor();
            if (predicate.apply(predecessor)) {
                return predecessor;
            }
            // A predecessor with no revision in the cache ends the walk with null rather than an
            // error.
            revision = getFileRevision(predecessor);
        }
        return null;
    }

    /**
     * The directories of the repository under which the paths (relative paths of files) lie, with how many of the
     * paths lie under each.
     */
    Map<Path, Integer> findPathRoots(Set<Path> paths, EggTimer timer) throws IOException, DbException;
}
