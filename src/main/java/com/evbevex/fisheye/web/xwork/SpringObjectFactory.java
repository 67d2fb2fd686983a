package com.evbevex.fisheye.web.xwork;

import com.evbevex.fisheye.config.SpringContext;
import com.opensymphony.xwork.ObjectFactory;
import com.opensymphony.xwork.config.ConfigurationManager;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * Builds WebWork's actions and interceptors as beans of the running application context, so their @Resource and
 * @Autowired fields are filled and their @PostConstruct methods run. web.xml installs it as a listener.
 */
public class SpringObjectFactory extends ObjectFactory implements ServletContextListener {

    /**
     * The name is resolved to a class first, so both overloads build objects the same way.
     */
    @Override
    public Object buildBean(String className) throws Exception {
        return buildBean(getClassInstance(className));
    }

    @Override
    public Object buildBean(Class clazz) throws Exception {
        // Until the application context is set up, objects come from WebWork's plain factory and
        // get no injection or @PostConstruct call.
        if (!SpringContext.isSetup()) {
            return super.buildBean(clazz);
        }
        // createBean makes a new instance on each call, filling its injected fields and running
        // its init callbacks.
        return SpringContext.getApplicationContext().getAutowireCapableBeanFactory().createBean(clazz);
    }

    public void contextInitialized(ServletContextEvent event) {
        // From here on every WebWork object is built through this instance; anything built before
        // this call used WebWork's default factory.
        ObjectFactory.setObjectFactory(this);
    }

    public void contextDestroyed(ServletContextEvent event) {
        // the actions and interceptors built from this context go with it
        ConfigurationManager.destroyConfiguration();
    }
}
