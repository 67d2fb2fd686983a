package com.evbevex.fisheye.model;

/**
 * A root folder of custom content.
 */
public class ContentRoot {
    private Integer id;

    /**
     * The root's identifier; boxed, so it can hold null.
     */
    public Integer getId() {
        return id;
    }
}
