package com.atlassian.fecru.oauth.model;

/**
 * An OAuth token this server issued to a consumer.
 */
public class FecruServiceProviderToken {
    /**
     * Boxed Integer, so the id can be null where no id is held.
     */
    private Integer id;

    /**
     * Returns the boxed id as held; it is null when none is set.
     */
    public Integer getId() {
        return id;
    }
}
