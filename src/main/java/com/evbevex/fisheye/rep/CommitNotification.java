package com.evbevex.fisheye.rep;

/**
 * A commit that is waiting to be announced.
 */
public class CommitNotification {
    /**
     * Boxed, so getId can return null; nothing in this class sets it.
     */
    private Integer id;

    public Integer getId() {
        return id;
    }
}
