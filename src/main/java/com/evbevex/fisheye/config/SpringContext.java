package com.evbevex.fisheye.config;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Static access to the running application context. Each context XML declares this class as a bean, so the
 * context registers itself here when it is refreshed.
 */
public class SpringContext implements ApplicationContextAware {
    /**
     * Volatile, so a context set by the refreshing thread is seen by the threads that look
     * components up.
     */
    private static volatile ApplicationContext applicationContext;

    public void setApplicationContext(ApplicationContext context) throws BeansException {
        applicationContext = context;
    }

    public static ApplicationContext getApplicationContext() {
        return applicationContext;
    }

    public static boolean isSetup() {
        return applicationContext != null;
    }

    @SuppressWarnings("unchecked")
    public static <T> T getComponent(String name) {
        // Unchecked cast: a wrong T fails with ClassCastException where the caller uses the
        // result, not here. Before the context is set, this throws NullPointerException.
        return (T) applicationContext.getBean(name);
    }

    public static <T> T getComponent(Class<T> type, String name) {
        return applicationContext.getBean(name, type);
    }

    public static <T> T getComponentByClass(Class<T> type) {
        return applicationContext.getBean(type);
    }

    public static <T> List<T> getComponentsByClass(Class<T> type) {
        // A copy, so callers may change the list.
        return new ArrayList<T>(applicationContext.getBeansOfType(type).values());
    }

    /** Fills in the @Autowired and @Resource fields of an object the context did not make. */
    public static void autowireObject(Object object) {
        // Does nothing before the context is set, so the object's fields then stay unfilled.
        if (object != null && applicationContext != null) {
            applicationContext.getAutowireCapableBeanFactory().autowireBean(object);
        }
    }
}
