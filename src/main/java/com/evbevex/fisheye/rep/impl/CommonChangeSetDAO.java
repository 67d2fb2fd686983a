package com.evbevex.fisheye.rep.impl;

import com.evbevex.fisheye.LicenseEnforcer;
import com.evbevex.fisheye.infinitydb.InfinityDbHandle;
import com.evbevex.fisheye.rep.ChangeSetImpl;
import com.evbevex.fisheye.rep.FileRevision;
import com.evbevex.fisheye.rep.RepositoryStatus;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * The changesets of a repository cache as a graph: each changeset's parents.
 */
public abstract class CommonChangeSetDAO<F extends FileRevision, C extends ChangeSetImpl<F>, T extends CommonStringTables>
        extends ChangeSetDAO<F, C> {
    /**
     * Passes the string tables on unchanged; they are also the type the subclass works with
     * through T.
     */
    protected CommonChangeSetDAO(RepositoryStatus status, InfinityDbHandle dbh, T stringTables, LicenseEnforcer licenseEnforcer) {
        super(status, dbh, stringTables, licenseEnforcer);
    }

    /** The ids of the changeset's parents as the repository records them. */
    public abstract List<String> loadParentIds(String csid);

    /** The stored changesets a parent id stands for: itself when it is stored, else none. */
    public Collection<String> resolveParent(String parentId) {
        // An id with no stored changeset yields an empty list, so callers never see a dangling
        // parent. Both results are immutable.
        return exists(parentId) ? Collections.singletonList(parentId) : Collections.<String>emptyList();
    }

    /**
     * Delegates to load with no existence check of its own.
     */
    public C getChangeSet(String csid) {
        return load(csid);
    }
}
