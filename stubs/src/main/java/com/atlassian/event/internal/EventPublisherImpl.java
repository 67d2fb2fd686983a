// Stand-in for the maker's event library (atlassian-event): dispatches each published event, in the publishing
// thread, to the @EventListener methods of the registered listeners whose parameter type the event is.
package com.atlassian.event.internal;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EventPublisherImpl implements EventPublisher {
    private final List<Object[]> listeners = new CopyOnWriteArrayList<Object[]>();

    @Override
    public void register(Object listener) {
        for (Method m : listener.getClass().getMethods()) {
            if (m.isAnnotationPresent(EventListener.class) && m.getParameterTypes().length == 1) {
                listeners.add(new Object[] {listener, m});
            }
        }
    }

    @Override
    public void unregister(Object listener) {
        listeners.removeIf(l -> l[0] == listener);
    }

    @Override
    public void publish(Object event) {
        for (Object[] l : listeners) {
            Method m = (Method) l[1];
            if (m.getParameterTypes()[0].isInstance(event)) {
                try {
                    m.invoke(l[0], event);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                } catch (InvocationTargetException e) {
                    throw new RuntimeException("Listener failed on " + event, e.getCause());
                }
            }
        }
    }
}
