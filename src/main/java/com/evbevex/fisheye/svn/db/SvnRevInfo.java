package com.evbevex.fisheye.svn.db;

import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.rep.impl.CommonFileRevision;

/**
 * A file revision of an SVN repository: its revision is the SVN revision number; it also has the path it
 * has in the trunk/branch/tag it lies in (its logical path).
 */
public class SvnRevInfo extends CommonFileRevision {
    /**
     * Null when the path matcher finds no logical path for the file.
     */
    private Path logicalPath;

    public Path getLogicalPath() {
        return logicalPath;
    }

    public void setLogicalPath(Path logicalPath) {
        this.logicalPath = logicalPath;
    }

    private Path copySourcePath;
    /**
     * Starts at -1 until a copy source revision is set.
     */
    private long copySourceRevision = -1;

    public void setSVNRevision(long revision) {
        // The base class keeps the revision as a decimal string; getSvnRevision parses it back and
        // throws NumberFormatException if it is not numeric.
        setRevision(Long.toString(revision));
    }

    public long getSvnRevision() {
        return Long.parseLong(getRevision());
    }

    public Path getCopySourcePath() {
        return copySourcePath;
    }

    public void setCopySourcePath(Path copySourcePath) {
        this.copySourcePath = copySourcePath;
    }

    public long getCopySourceRevision() {
        return copySourceRevision;
    }

    public void setCopySourceRevision(long copySourceRevision) {
        this.copySourceRevision = copySourceRevision;
    }
}
