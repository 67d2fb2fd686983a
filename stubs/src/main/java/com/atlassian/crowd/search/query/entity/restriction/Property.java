// Stand-in for the embedded Crowd library (the maker's sign-in service): a property of a user or group that a condition reads.
package com.atlassian.crowd.search.query.entity.restriction;

import java.util.function.Function;

public class Property<T> {
    private final Function<Object, T> reader;

    public Property(Function<Object, T> reader) {
        this.reader = reader;
    }

    public T valueOf(Object entity) {
        return reader.apply(entity);
    }
}
