package com.evbevex.fisheye.perforce;

import com.evbevex.fisheye.rep.ChangeSet;
import java.util.Collection;

/**
 * A changeset of a Perforce repository, with the jobs it fixes.
 */
public interface P4ChangeSet extends ChangeSet {
    /**
     * Each element is a job name, not a job object.
     */
    Collection<String> getFixes();
}
