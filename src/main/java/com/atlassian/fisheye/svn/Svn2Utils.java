package com.atlassian.fisheye.svn;

import com.evbevex.fisheye.rep.DiffTextCache;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.apache.subversion.javahl.types.Revision;
import org.apache.subversion.javahl.types.RevisionRange;

/**
 * Helpers of the SVN scanner.
 */
public class Svn2Utils {

    /**
     * The returned list holds exactly one range and cannot be changed.
     */
    public static List<RevisionRange> createRevisionRange(Revision start, Revision end) {
        return Collections.singletonList(new RevisionRange(start, end));
    }

    /** The folder for the diff texts of a revision, in the repository's temporary folder. */
    public static DiffTextCache getDiffTextCache(Svn2RepositoryEngine engine, long revision, boolean create) {
        // Each revision gets its own folder under the temporary folder, e.g. revision 42 uses
        // "diff-42".
        File dir = new File(engine.getRepositoryConfig().getTempDir(), "diff-" + revision);
        // The folder is made only when asked for; otherwise the cache may point at a folder that
        // does not exist.
        if (create) {
            dir.mkdirs();
        }
        return new DiffTextCache(dir);
    }
}
