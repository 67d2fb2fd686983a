package com.evbevex.fisheye.web;

import com.evbevex.fisheye.rep.ChangeSet;

/**
 * Something that carries a changeset.
 */
public interface ChangeSetHolder {
    /**
     * The changeset this holder carries.
     */
    ChangeSet getChangeset();
}
