package com.evbevex.fisheye.cache;

import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.ScmType;
import com.evbevex.fisheye.rep.Blame;
import com.evbevex.fisheye.rep.ChangeSet;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.FileHistory;
import com.evbevex.fisheye.rep.FileRevision;
import com.evbevex.fisheye.rep.RevInfoKey;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;

/**
 * The cache of one repository, as the rest of the program reads it: its changesets, file revisions and their
 * history, content and blame, directory listings and authors.
 */
public interface RevisionCache {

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
}
