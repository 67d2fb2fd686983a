// Stand-in for the maker's event library (atlassian-event): the publisher that the program's listeners hear.
package com.atlassian.event.api;

public interface EventPublisher {
    void publish(Object event);

    /** Registers the listener's methods marked {@link EventListener}. */
    default void register(Object listener) {
    }

    default void unregister(Object listener) {
    }
}
