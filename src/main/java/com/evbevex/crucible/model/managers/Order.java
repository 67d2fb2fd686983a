package com.evbevex.crucible.model.managers;

/**
 * The direction of a sort, as written into HQL.
 */
public enum Order {
    /**
     * The names are written into HQL as they are, so they must stay ASC and DESC.
     */
    ASC, DESC
}
