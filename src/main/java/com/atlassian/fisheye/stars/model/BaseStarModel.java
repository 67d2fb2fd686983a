package com.atlassian.fisheye.stars.model;

/**
 * Something a user has starred.
 */
public class BaseStarModel {
    /**
     * This class has no setter, so id stays null unless it is set reflectively.
     */
    private Integer id;

    public Integer getId() {
        return id;
    }
}
