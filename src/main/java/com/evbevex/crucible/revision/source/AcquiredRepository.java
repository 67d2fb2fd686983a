package com.evbevex.crucible.revision.source;

import com.evbevex.fisheye.rep.RepositoryEngine;
import com.evbevex.fisheye.rep.RepositoryHandle;

/**
 * A repository as a user may reach it: its handle (null when there is none of that name), whether the user may
 * read it, and why it can't be used.
 */
public class AcquiredRepository {
    private final RepositoryHandle handle;
    private final boolean authorized;
    private final String reason;

    /**
     * The reason is kept whatever the other values are. RepositorySource takes it as the text of
     * its unavailability errors.
     */
    public AcquiredRepository(RepositoryHandle handle, boolean authorized, String reason) {
        this.handle = handle;
        this.authorized = authorized;
        this.reason = reason;
    }

    public RepositoryHandle getHandle() {
        return handle;
    }

    /** The running engine of the repository, null when it isn't running. */
    public RepositoryEngine getEngine() {
        // A missing handle also gives null, so callers test this one value for both cases.
        return handle == null ? null : handle.getEngine();
    }

    public boolean isAuthorized() {
        return authorized;
    }

    public String getReason() {
        return reason;
    }
}
