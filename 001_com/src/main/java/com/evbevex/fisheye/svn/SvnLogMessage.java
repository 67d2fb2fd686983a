package com.evbevex.fisheye.svn;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.subversion.javahl.types.ChangePath;

/**
 * One revision of svn log: its changed paths (sorted by path) and revision properties.
 */
public class SvnLogMessage {
    private final List<SvnChangePath> changePaths = new ArrayList<SvnChangePath>();
    private final long revision;
    private final Map<String, byte[]> revProps;

    public SvnLogMessage(Set<ChangePath> changePaths, long revision, Map<String, byte[]> revProps) {
        this.revision = revision;
        this.revProps = revProps;
        if (changePaths != null) {
            for (ChangePath changePath : changePaths) {
                this.changePaths.add(new SvnChangePath(changePath));
            }
            this.changePaths.sort(Comparator.comparing(SvnChangePath::getPath));
        }
    }

    public Collection<SvnChangePath> getChangePaths() {
        return Collections.unmodifiableList(changePaths);
    }

    public int getNumChangePaths() {
        return changePaths.size();
    }

    public long getRevisionNumber() {
        return revision;
    }

    public String getRevision() {
        return Long.toString(revision);
    }
}
