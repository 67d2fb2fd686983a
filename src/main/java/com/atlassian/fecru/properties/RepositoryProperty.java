package com.atlassian.fecru.properties;

/**
 * A setting of one repository.
 */
public class RepositoryProperty {
    /**
     * Boxed Integer, so the id can be null where no id is held.
     */
    private Integer id;

    public Integer getId() {
        return id;
    }
}
