// Stand-in for the maker's event library (atlassian-event): calls, on the publishing thread, each registered
// listener's @EventListener methods whose parameter takes the event; a listener's failure is logged.
package com.atlassian.event.internal;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.evbevex.fisheye.logging.Logs;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EventPublisherImpl implements EventPublisher {
    private final List<Object> listeners = new CopyOnWriteArrayList<>();

    public void publish(Object event) {
        Logs.APP_LOG.debug("Event: " + event);
        for (Object listener : listeners) {
            for (Method method : listener.getClass().getMethods()) {
                if (method.isAnnotationPresent(EventListener.class) && method.getParameterCount() == 1
                        && method.getParameterTypes()[0].isInstance(event)) {
                    try {
                        method.invoke(listener, event);
                    } catch (Exception e) {
                        Logs.APP_LOG.error("Listener " + listener + " failed on " + event, e);
                    }
                }
            }
        }
    }

    public void register(Object listener) {
        listeners.add(listener);
    }

    public void unregister(Object listener) {
        listeners.remove(listener);
    }
}
