package com.atlassian.fisheye.db;

import com.evbevex.fisheye.rep.Branch;

import java.util.Set;

/**
 * The branches of a repository cache.
 */
public interface BranchDAO {
    /**
     * Null when no branch of that name is stored.
     */
    Branch load(String name);

    boolean exists(String name);

    /** Stores a branch; an existing one is kept unless replace is set. */
    void store(Branch branch, boolean replace);

    Set<Branch> loadAll();

    /**
     * True when a branch of that name was there to delete.
     */
    boolean delete(String name);
}
