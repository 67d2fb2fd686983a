package com.evbevex.fisheye.model;

/**
 * Maps a repository committer name to a user.
 */
public class CommitterUserMapping {
    /**
     * The mapping's identifier; boxed, so it can hold null.
     */
    private Integer id;

    public Integer getId() {
        return id;
    }
}
