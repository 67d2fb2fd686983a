package com.atlassian.fisheye.model;

/**
 * A comment on a changeset.
 */
public class ChangesetComment {
    /**
     * Boxed, so getId returns null while no id has been assigned.
     */
    private Integer id;

    public Integer getId() {
        return id;
    }
}
