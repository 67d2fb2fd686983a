/*
 * Builds a CvsCache for tests from a CVS root directory on disk. The directory is wrapped in a
 * CvsRepository named "test", and a revision info database is opened in a newly requested
 * temporary directory. fudgeScan then walks every directory of the repository and indexes each
 * file's history into that database. Only after that is the filled database handed to the CvsCache
 * constructor, together with a Lucene connection and a fixed indexing configuration. One
 * IndexingContext is shared by the database and the returned cache, and each call asks for its own
 * temporary file and directory.
 */
package com.evbevex.fisheye.cvsrep;

import com.evbevex.crucible.util.DummyEventPublisher;
import com.evbevex.fisheye.FisheyeTestUtil;
import com.evbevex.fisheye.LicenseEnforcer;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.RepositoryConfig;
import com.evbevex.fisheye.RepositoryModificationTracker;
import com.evbevex.fisheye.config.AllowRules;
import com.evbevex.fisheye.config.IndexingConfig;
import com.evbevex.fisheye.crossrepo.BranchIndexer;
import com.evbevex.fisheye.crossrepo.PathIndexer;
import com.evbevex.fisheye.crossrepo.PathIndexerCache;
import com.evbevex.fisheye.cvsrep.cache.CvsCache;
import com.evbevex.fisheye.cvsrep.cache.infdb.InfDbRevisionInfoCache;
import com.evbevex.fisheye.infinitydb.InfinityDbHandle;
import com.evbevex.fisheye.lucene.CrossRepLuceneIndex;
import com.evbevex.fisheye.lucene.LuceneConnection;
import com.evbevex.fisheye.lucene.LuceneIndexes;
import com.evbevex.fisheye.rep.IndexingContext;
import com.evbevex.fisheye.rep.RepositoryStatus;
import com.evbevex.fisheye.rep.impl.CommonIndexer;
import com.evbevex.fisheye.rep.impl.NullLicenseEnforcer;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.lucene.analysis.SimpleAnalyzer;
import org.mockito.Mockito;

public class CvsTestUtil {
    private static final String REPO_NAME = "test";

    /**
     * Uses the CVS default encoding from CvsScmConfig for reading the repository files.
     */
    public static CvsCache makeRevisionCache(File cvsroot) throws Exception {
        return makeRevisionCache(cvsroot, CvsScmConfig.DEFAULT_CVS_ENCODING);
    }

    public static CvsCache makeRevisionCache(File cvsroot, Charset cs) throws Exception {
        // Both AllowRules lists are empty, and REPO_NAME is also the name given to both
        // RepositoryStatus objects.
        CvsRepository rep = new CvsRepository(REPO_NAME,
                new AllowRules(new ArrayList<String>(), new ArrayList<String>()),
                cvsroot, cs);
        // The Lucene connection uses its own temp file and a SimpleAnalyzer, and covers every
        // value returned by LuceneIndexes.activeValues().
        LuceneConnection<LuceneIndexes> index = new LuceneConnection<LuceneIndexes>(FisheyeTestUtil.createTempFile("fisheye"),
            new SimpleAnalyzer(),
            LuceneIndexes.activeValues()
        );
        LicenseEnforcer licenseEnforcer = new NullLicenseEnforcer();

        File cachedir = FisheyeTestUtil.createTempDir("fisheye");
        
        // The database file data.bin and the cross-repository Lucene index are created in the same
        // temp directory.
        InfinityDbHandle dbh = new InfinityDbHandle(new File(cachedir, "data.bin"));
        CrossRepLuceneIndex crossRepLuceneIndex = new CrossRepLuceneIndex(cachedir);
        IndexingContext indexingContext = new IndexingContext(
                crossRepLuceneIndex,
                null,              // LimitingPersister not required in this case
                null,              // RepositoryMgr not required in this case
                Mockito.mock(RepositoryModificationTracker.class),
                new PathIndexer(crossRepLuceneIndex, new PathIndexerCache(new DummyEventPublisher())),
                new BranchIndexer(crossRepLuceneIndex)
        );
        InfDbRevisionInfoCache db = new InfDbRevisionInfoCache(Mockito.mock(RepositoryConfig.class), indexingContext, dbh, licenseEnforcer);
        // The database must be open before fudgeScan writes histories into it.
        db.open();

        // Indexing happens before the cache is constructed, so the returned cache starts with
        // every file revision of the repository already in the database.
        fudgeScan(db, rep, Path.ROOT);

        return new CvsCache(-1, -1, db, index, rep, indexingConfig, new CommonIndexer(), licenseEnforcer, null, indexingContext, new RepositoryStatus(REPO_NAME));
    }

    /**
     * Fixed indexing settings with content indexing on and a maximum of 100 * 1024 = 102400 bytes;
     * isOfIndexableSize returns true for any path, size and revision, so that maximum never
     * excludes a file here.
     */
    private static final IndexingConfig indexingConfig = new IndexingConfig() {
        final RepositoryStatus status = new RepositoryStatus(REPO_NAME);

        public boolean isContentIndexingEnabled() {
            return true;
        }

        public long getMaxIndexableSize() {
            return 100 * 1024;
        }

        public boolean isOfIndexableSize(final Path path, final long size, final String revId) {
            return true;
        }

        public RepositoryStatus getStatus() {
            return status;
        }
    };


    /**
     * Depth-first walk: the files directly in path are indexed as one batch and committed before
     * recursing into each subdirectory, so there is one commit per directory, including empty
     * ones; each history is wrapped in a Result whose first argument is null.
     */
    private static void fudgeScan(InfDbRevisionInfoCache db, CvsRepository rep, Path path) throws Exception {
        Path[] files = rep.listFiles(path);
        List<RcsFileHistoryFactory.Result> hists = new LinkedList<RcsFileHistoryFactory.Result>();
        for (Path file : files) {
            RcsFileHistory hist = rep.getFileHistoryInfo(file);
            hists.add(new RcsFileHistoryFactory.Result(null, hist));
        }
        db.index(hists);
        db.commit();

        Path[] subdirs = rep.listDirs(path);
        for (Path dir : subdirs) {
            fudgeScan(db, rep, dir);
        }
    }

}
