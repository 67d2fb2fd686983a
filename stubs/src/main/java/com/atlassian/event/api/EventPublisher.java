// Stand-in for the maker's event library (atlassian-event): the publisher that the program's listeners hear.
package com.atlassian.event.api;

public interface EventPublisher {
    void publish(Object event);

    /** Registers the {@link EventListener} methods of a listener. */
    default void register(Object listener) {
        throw new UnsupportedOperationException("This publisher takes no listeners");
    }

    default void unregister(Object listener) {
    }
}
