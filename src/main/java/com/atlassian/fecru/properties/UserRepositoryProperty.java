package com.atlassian.fecru.properties;

/**
 * A setting of one user for one repository.
 */
public class UserRepositoryProperty {
    /**
     * Boxed Integer, so the id can be null where no id is held.
     */
    private Integer id;

    public Integer getId() {
        return id;
    }
}
