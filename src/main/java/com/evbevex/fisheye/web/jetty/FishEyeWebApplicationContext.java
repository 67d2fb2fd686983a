package com.evbevex.fisheye.web.jetty;

import java.io.File;
import java.io.IOException;

import org.eclipse.jetty.server.HandlerContainer;
import org.eclipse.jetty.util.resource.Resource;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * The FishEye web application: the webapp folder, with a custom content folder laid over it so that its files
 * win over the webapp's.
 */
public class FishEyeWebApplicationContext extends WebAppContext {
    private File customContentDir;

    public FishEyeWebApplicationContext(HandlerContainer parent, String webApp, String contextPath) {
        super(parent, webApp, contextPath);
    }

    public void setCustomContentDir(File dir) throws IOException {
        customContentDir = dir;
        // The base folder comes from getWar(), so the war must be set before this is called.
        MultiPathResource resource = new MultiPathResource(Resource.newResource(new File(getWar())));
        // addOther puts the custom folder ahead of the webapp, so a file in both is taken from the
        // custom folder.
        resource.addOther(Resource.newResource(dir));
        setBaseResource(resource);
        // Jetty looks up "web.xml" under the resource of "WEB-INF/", which MultiPathResource resolves from its roots
        // again, so web.xml is named here; it stays the webapp's own
        setDescriptor(new File(getWar(), "WEB-INF/web.xml").getPath());
    }

    public File getCustomContentDir() {
        return customContentDir;
    }
}
